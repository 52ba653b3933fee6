/*
 * Receives JSON messages from the page inside a Dialog's WebView and turns them into dialog
 * changes or listener callbacks. Android calls JavascriptInterface methods off the main thread, so
 * view changes are posted to a main-looper Handler. Messages are dispatched by their "name":
 * OnClose dismisses the dialog, HeightChange resizes the WebView, and PageComplete and Complete
 * forward data to the listeners on Dorberio. Any error while handling a message is logged, and the
 * message is dropped.
 */
package com.dorberio.knowhow.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorberio.knowhow.sdk.R;
import com.dorberio.knowhow.sdk.logging.Logger;
import com.dorberio.knowhow.sdk.model.FieldEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JsBridge {
    private final Dialog dialog;
    private final Handler mainHandler;
    private final Context hostContext;

    /**
     * The context is cast to Activity when sizing the WebView, so it must be the host Activity.
     */
    public JsBridge(@NonNull Dialog dialog, @NonNull Context context) {
        this.dialog = dialog;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.hostContext = context;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void postMessage(String message) {
        Logger.log("Receive message = " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("name");
            if ("OnClose".equals(event)) {
                // OnClose returns at once. The other names are checked in turn by independent ifs.
                mainHandler.post(dialog::dismiss);
                return;
            }
            if ("HeightChange".equals(event)) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                // The height arrives in dp and is converted to pixels on the main thread below.
                int webViewHeight = dataJson.getInt("height");
                mainHandler.post(() -> {
                    FrameLayout webViewLayout = dialog.findViewById(R.id.webViewLayout);
                    assert webViewLayout != null;
                    ViewGroup.LayoutParams webViewLayoutParams = webViewLayout.getLayoutParams();
                    // The container is set to MATCH_PARENT so that only the WebView's own height
                    // limits the content.
                    webViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webViewLayout.setLayoutParams(webViewLayoutParams);
                    WebView webView = dialog.findViewById(R.id.xsdk_webview);
                    assert webView != null;
                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                    Context context = dialog.getContext();
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    int webViewHeightReal = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            webViewHeight,
                            displayMetrics
                    );
                    int navigationBarHeight = 0;
                    Activity activity = (Activity) hostContext;
                    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                    boolean hasNavigationBar = false;
                    // A nav bar counts as present when a decor child's resource entry name is
                    // "navigationBarBackground". Children with View.NO_ID are skipped because
                    // getResourceEntryName cannot resolve them.
                    for (int i = 0; i < decorView.getChildCount(); i++) {
                        int id = decorView.getChildAt(i).getId();
                        if (id != View.NO_ID && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(id))) {
                            hasNavigationBar = true;
                            break;
                        }
                    }
                    Resources resources = activity.getResources();
                    if (hasNavigationBar) {
                        // The bar height comes from the system "navigation_bar_height" dimen. If
                        // that resource is absent, the id is 0 and the bar adds nothing.
                        int resourceId = resources.getIdentifier("navigation_bar_height",
                                "dimen", "android");
                        if (resourceId > 0) {
                            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
                        }
                    }
                    int screenHeight = displayMetrics.heightPixels;
                    int margin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            100.0F,
                            displayMetrics
                    );
                    // The cap is the screen height plus the nav bar height minus 100dp. At density
                    // 2.0, a 2000px screen with a 96px bar gives 2000 + 96 - 200 = 1896px. A
                    // request of 1200dp (2400px) is therefore clamped to 1896px, while 600dp
                    // (1200px) is used as is.
                    int heightReal = screenHeight + navigationBarHeight - margin;
                    layoutParams.height = Math.min(webViewHeightReal, heightReal);
                    webView.setLayoutParams(layoutParams);
                });
            }
            // Nothing is parsed when no listener is registered. Each entry's "value" is passed on
            // as whatever JSON type it holds.
            if ("PageComplete".equals(event) && Dorberio.pageCompleteListener != null) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                String campaignToken = dataJson.getString("campaignToken");
                JSONArray originalFieldsEntriesJson = dataJson.getJSONArray("fieldsEntry");
                List<FieldEntry> fieldsEntries = new ArrayList<>(originalFieldsEntriesJson.length());
                for (int i = 0; i < originalFieldsEntriesJson.length(); i++) {
                    JSONObject entryJson = originalFieldsEntriesJson.getJSONObject(i);
                    String code = entryJson.getString("code");
                    Object value = entryJson.get("value");
                    fieldsEntries.add(new FieldEntry(code, value));
                }
                // The page's token goes through the session's getCampaignToken before reaching the
                // listener, together with the current customer uid.
                Dorberio.pageCompleteListener.onPageComplete(
                        Dorberio.sdkSession.getCampaignToken(campaignToken),
                        Dorberio.getCustomerUid(),
                        fieldsEntries
                );
            }
            if ("Complete".equals(event) && Dorberio.completeListener != null) {

                JSONObject dataJson = jsonObject.getJSONObject("data");
                String campaignToken = dataJson.getString("campaignToken");
                Dorberio.completeListener.onComplete(
                        Dorberio.sdkSession.getCampaignToken(campaignToken),
                        Dorberio.getCustomerUid()
                );
            }
        } catch (Exception e) {
            // One try wraps every case, so a malformed message or missing field aborts only that
            // message. Exceptions thrown by the listeners are caught and logged here as well.
            Log.w("DORBERIO_SDK_LOG", "JSInterface error,e=" + e.getLocalizedMessage());
        }
    }
}
