/*
 * Controls navigation inside the dialog's WebView and shows the dialog once a page has finished
 * loading. It then dims the screen behind it to 0.5 in place of the 0 set in onCreate.
 */
package com.dorberio.knowhow.sdk.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DialogWebViewClient extends WebViewClient {

   private final Dialog dialog;
   private final Context context;

   public DialogWebViewClient(Dialog dialog, Context context) {
      super();
      this.dialog = dialog;
      this.context = context;
   }

   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      // Only URLs containing "/xf/" load inside the WebView. Returning true for every other URL
      // stops the WebView from loading them.
      return !url.contains("/xf/");
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      // The dialog is not shown if the activity is finishing or destroyed.
      Activity activity = (Activity) context;
      if (activity.isFinishing() || activity.isDestroyed()) {
         return;
      }

      dialog.show();

      //dim screen
      Window window = dialog.getWindow();
      assert window != null;
      window.setDimAmount(0.5F);
   }


}
