/*
 * Tests the preview dialog that shows a form page in a WebView. An empty URL shows nothing. A real
 * URL opens a dialog whose WebView loads the URL with mode=preview and closeable=1 appended, on
 * the given background color, inside a ScrollView. The dialog dims its backdrop to one half, loads
 * same-host form links itself, turns other links away, and dismisses on back.
 */
package com.dorberio.knowhow.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.dorberio.knowhow.sdk.R;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPageDialogTest {

    private static Dialog preview(Activity activity) throws InterruptedException {
        Dorberio.preview("https://localhost:18943/xf/welcome", "#1E88E5", activity);
        return Backend.shownDialog();
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy answers the parsed Uri, so the request carries nothing but its
        // URL.
        return (WebResourceRequest) Proxy.newProxyInstance(WebPageDialogTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void previewShowsTheFormAndAnEmptyUrlNothing() throws Exception {
        Activity activity = Backend.activity();
        // An empty URL shows no dialog at all.
        Dorberio.preview("", "#1E88E5", activity);
        assertNull(ShadowDialog.getLatestDialog());

        Dialog dialog = preview(activity);
        WebView webView = dialog.findViewById(R.id.xsdk_webview);
        // mode=preview comes before closeable=1, and the hex color given becomes the WebView
        // background.
        assertEquals("https://localhost:18943/xf/welcome?mode=preview&closeable=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.parseColor("#1E88E5"), shadowOf(webView).getBackgroundColor());
        // The content layout sits inside a ScrollView.
        assertTrue(dialog.findViewById(R.id.webViewLayout).getParent() instanceof ScrollView);
    }

    @Test
    public void dialogLoadsOnlyFormLinksDimsAndDismissesOnBack() throws Exception {
        Dialog dialog = preview(Backend.activity());
        assertEquals(0.5F, dialog.getWindow().getAttributes().dimAmount, 0F);
        WebView webView = dialog.findViewById(R.id.xsdk_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load this same-host form link itself; the outside link returns
        // true, so the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost:18943/xf/next")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/elsewhere")));

        // Back dismisses the dialog.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
