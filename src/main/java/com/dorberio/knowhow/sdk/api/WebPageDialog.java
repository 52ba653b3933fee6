/*
 * Shows a full-width dialog anchored to the bottom of the screen that hosts a WebView, loads
 * showUrl into it and exposes a JsBridge to the page as "XSDK". onCreate sets up the window and
 * the WebView, then starts the load. DialogWebViewClient calls show() once the page finishes, so
 * the dialog appears only after its content is loaded. Both dismiss and back-press end in release,
 * which runs at most once: it removes the layout listener, destroys the WebView and clears the
 * shared dialog reference.
 */
package com.dorberio.knowhow.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.dorberio.knowhow.sdk.R;
import com.dorberio.knowhow.sdk.webview.DialogWebViewClient;

class WebPageDialog extends Dialog {
   private final Context context;
   private final String showUrl;
   private final String bgColor;
   private WebView webView;

   private ScrollView scrollView;
   private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

   /**
    * Makes release idempotent, so repeated dismiss calls do not destroy the WebView twice.
    */
   private boolean released = false;

   public WebPageDialog(@NonNull Context context, @NonNull String showUrl, @NonNull String bgColor) {
      super(context, R.style.DialogTheme);
      this.context = context;
      this.showUrl = showUrl;
      this.bgColor = bgColor;
   }

   private synchronized void release() {
      if (released) {
         return;
      }
      released = true;
      try {
         if (scrollView != null && layoutListener != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

         }
      } catch (Exception ignored) {

      }


      try {
         if (webView != null) {
            // The WebView is detached from its parent before destroy() is called on it.
            ViewGroup vg = findViewById(R.id.webViewLayout);
            if (vg != null) {
               vg.removeView(webView);
            }
            webView.destroy();
            webView = null;
         }
      } catch (Exception ignored) {

      }

      try {
         Dorberio.clearDialog();
      } catch (Exception ignored) {

      }
   }

   private void attachScrollListener() {
      FrameLayout contentView = findViewById(Window.ID_ANDROID_CONTENT);
      // The listener is attached only when the first child of the content view is a ScrollView.
      // Otherwise no status-bar adjustment ever runs.
      if (contentView == null || contentView.getChildCount() == 0) {
         return;
      }

      View v = contentView.getChildAt(0);
      if (!(v instanceof ScrollView)) {
         return;
      }

      scrollView = (ScrollView) v;
      layoutListener = this::adjustForStatusBar;
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
   }

   /**
    * Runs on every global layout. It first clears the system UI flags, then switches to fullscreen
    * if the scroll view's top edge is at or above the status bar height. For example, with a 72px
    * status bar, a top at y=40 hides the bar and a top at y=300 leaves the flags at 0.
    */
   private void adjustForStatusBar() {
      if (!isActivityAlive()) {
         return;
      }
      int[] location = new int[2];
      scrollView.getLocationOnScreen(location);

      int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
      int statusBarHeight = context.getResources().getDimensionPixelSize(resId);

      Window window = getWindow();
      if (window == null) {
         return;
      }

      View decorView = window.getDecorView();
      if (decorView == null) {
         return;
      }

      if (decorView.getSystemUiVisibility() != 0) {
         decorView.setSystemUiVisibility(0);
      }

      if (location[1] <= statusBarHeight) {
         decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
         window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      }
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dialog_widget);

      Window window = getWindow();
      assert window != null;
      // The window starts with no dimming. DialogWebViewClient raises the dim to 0.5 when the page
      // finishes loading.
      window.setDimAmount(0F);
      window.setGravity(Gravity.BOTTOM);

      WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
      wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(wlp);


      webView = findViewById(R.id.xsdk_webview);
      // Without this view, no page is loaded and no scroll listener is attached, so the client
      // never shows the dialog.
      if (webView == null) {
         return;
      }

      DialogWebViewClient webViewClient = new DialogWebViewClient(this, context);
      webView.setWebViewClient(webViewClient);

      //set background color
      webView.setBackgroundColor(Color.parseColor(bgColor));

      //set ua
      WebSettings webSetting = webView.getSettings();
      String ua = webSetting.getUserAgentString();
      // Appends the SDK tag to the default user agent. A null session version formats as
      // "XM_ANDROID_SDK/null".
      webSetting.setUserAgentString(ua + " " + String.format("XM_ANDROID_SDK/%s", Dorberio.sdkSession.getSdkVersion()));

      webSetting.setJavaScriptEnabled(true);
      webSetting.setUseWideViewPort(true);
      webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

      webView.addJavascriptInterface(new JsBridge(this, context), "XSDK");

      webView.loadUrl(showUrl);

      // This must come after setContentView, because it looks up the views that the layout
      // inflates.
      attachScrollListener();
   }


   /**
    * Returns false for any context that is not an Activity, which makes dismiss skip super.dismiss
    * and adjustForStatusBar do nothing. isDestroyed is only checked on API 17 and above.
    */
   public boolean isActivityAlive() {
      if (!(context instanceof Activity)) {
         return false;
      }
      Activity activity = (Activity) context;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         return !activity.isFinishing() && !activity.isDestroyed();
      } else {
         return !activity.isFinishing();
      }
   }

   @Override
   public void dismiss() {
      // The window is dismissed only when the activity is alive and the dialog is showing. release
      // runs on both branches, so resources are freed even when the window is left alone.
      if (this.isActivityAlive() && isShowing()) {
         try {
            super.dismiss();
         } catch (Exception ignored) {

         }
         release();
      } else {
         release();
      }
   }


   @Override
   public void onBackPressed() {
      dismiss();
   }
}
