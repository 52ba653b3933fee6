package com.dorberio.knowhow.sdk.api;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part: every loaded url finishes loading successfully on the main looper.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
