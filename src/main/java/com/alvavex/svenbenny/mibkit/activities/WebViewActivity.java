/*
 * Shows a URL, an HTML file or a PDF in a WebView that closes when the user touches outside it.
 * Callers build the extras with one of the createBundle overloads, and onCreate turns the flags
 * into fields that the options menu reads later. A custom WebViewClient tracks whether a page load
 * is in progress, and the progress bar and the reload-or-stop menu item depend on that. Local PDF
 * files get a JavaScript bridge that relays a "singletap" action onto the main thread as an
 * EventBus event. WebView history survives recreation through saveState and restoreState, so
 * onCreate only loads content on a fresh start.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import de.greenrobot.event.EventBus;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity { 
  public static final String URL = "url";
  public static final String ALLOW_EXTERNAL = "allow_external";
  public static final String ALLOW_SHARE = "allow_share";
  public static final String IS_HTML = "html";
  public static final String IS_PDF = "is_pdf";
  public static final String MIB_ASSETS_PATH = "mib_assets_path";

  public WebView mWebView;
  public boolean allowExternal;
  public boolean allowShare;
  public boolean isHtml = false;
    public boolean isPDF;
  /**
   * Always the URL given at launch, even after the user navigates elsewhere. Sharing uses it,
   * while the external-browser item uses the current page URL.
   */
  public String mShareUrl = null;
  /**
   * Written by the WebViewClient and read by the reload item, which stops a load in progress
   * instead of reloading.
   */
  public boolean isLoading;
    public String mMibAssetsPath = null;
  
  public static Bundle createBundle(String url, boolean allowExternal, boolean allowShare) {
    Bundle args = new Bundle();
    args.putString(URL, url);
    args.putBoolean(ALLOW_EXTERNAL, allowExternal);
    args.putBoolean(ALLOW_SHARE, allowShare);
    return args;
  }
  
  public static Bundle createBundle(String url, boolean allowExternal, boolean allowShare, boolean isHtml) {
    Bundle args = new Bundle();
    args.putString(URL, url);
    args.putBoolean(ALLOW_EXTERNAL, allowExternal);
    args.putBoolean(ALLOW_SHARE, allowShare);
    args.putBoolean(IS_HTML, isHtml);
    return args;
  }

    /**
     * Only this overload sets IS_PDF and the assets path that PDF downloads need. Bundles from the
     * other overloads leave isPDF false and mMibAssetsPath null.
     */
    public static Bundle createBundle(String url, boolean allowExternal, boolean allowShare, boolean isHtml, boolean isPdf, String pdfPath) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putBoolean(ALLOW_EXTERNAL, allowExternal);
        args.putBoolean(ALLOW_SHARE, allowShare);
        args.putBoolean(IS_HTML, isHtml);
        args.putBoolean(IS_PDF, isPdf);
        args.putString(MIB_ASSETS_PATH, pdfPath);
        return args;
    }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(android.R.style.Theme_DeviceDefault);
    setTitle(null);
    setFinishOnTouchOutside(true);

    Intent intent = this.getIntent();
    final Bundle arguments = intent.getExtras();

    final String url = arguments.getString(URL);
    allowExternal = arguments.getBoolean(ALLOW_EXTERNAL);
    allowShare = arguments.getBoolean(ALLOW_SHARE);
    isHtml = arguments.getBoolean(IS_HTML);
    mShareUrl = url;
    mMibAssetsPath = arguments.getString(MIB_ASSETS_PATH);
      if(intent.hasExtra(IS_PDF)) {
          isPDF = arguments.getBoolean(IS_PDF);
      }

    setContentView(R.layout.webview_dialog);
    mWebView = (WebView)findViewById(R.id.webview_dialog_webview);
    final ProgressBar loadingProgress = (ProgressBar)findViewById(R.id.webview_dialog_loading_progress);
    
    /**
     *  Make sure the web page renders on screen fine by overriding a few of the 'view' 
     *  portion defaults */
    mWebView.setWebViewClient(new AlvavexWebViewClient(this, 0, -1, null) {
      // 1 = page load started, 2 = url loading overridden
      public int loadState;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.loadState = 2;
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.loadState = 1;
        isLoading = true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (this.loadState == 1) {
          loadingProgress.setVisibility(View.GONE);
          isLoading = false;
        }
      }
      
    });
    
    // When the page asks for a custom view, for example full-screen video, the dialog closes and
    // the launch url is handed to whatever app handles ACTION_VIEW.
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        finish();
        
        /* Launch the video native player of the phone */
        Intent playVideo = new Intent(Intent.ACTION_VIEW);
        playVideo.setData(android.net.Uri.parse(url));
        startActivity(playVideo);
      }
    });
    
    WebSettings settings = mWebView.getSettings();
    
    // A resource flag turns on wide-viewport layout with overview zoom.
    if (getResources().getBoolean(R.bool.override_zoom_in_web_activity)) {
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
    }
    
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    // Pinch zoom is kept while the on-screen zoom buttons are hidden.
    settings.setDisplayZoomControls(false);
    settings.setSupportZoom(true);
    settings.setPluginState(WebSettings.PluginState.ON);
    settings.setAllowFileAccess(true);
    settings.setDomStorageEnabled(true);

      Uri uri = Uri.parse(url);
      // The extension is the text after the last '.'. For "/sdcard/a.pdf" it is "pdf". A URL
      // without any dot yields the whole string, which never equals "pdf".
      String extensionName = uri.toString().substring(uri.toString().lastIndexOf( "." )+1);
      // Only PDFs that are not http, https or www URLs get file-URL access and the "AndroidPDF"
      // bridge.
      if(extensionName.equals("pdf") && !("http".equals(uri.getScheme())) && !("https".equals(uri.getScheme())) && !("www".equals(uri.getScheme())))
      {
          settings.setAllowFileAccessFromFileURLs(true);
          settings.setAllowUniversalAccessFromFileURLs(true);
          mWebView.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "AndroidPDF");
      }

      // A remote PDF is never loaded directly. It is passed to AlvaVexDownloadFileUtils together
      // with the WebView, only on a fresh start and only when an assets path and url exist. A
      // local PDF loads nothing here.
      if(isPDF) {
          if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
              if(savedInstanceState == null && mMibAssetsPath != null && url != null) {
                  AlvaVexDownloadFileUtils.getInstance(). downloadFile( url , mMibAssetsPath, mWebView);
              }
          }
      } else if (isHtml) {
      if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
        if(savedInstanceState == null) mWebView.loadUrl(url);
      } else {
        if(savedInstanceState == null) mWebView.loadUrl("file://" + url);
      }
    } else if(savedInstanceState == null) mWebView.loadUrl(url);
  }

    /**
     * JavaScript calls these methods off the main thread, so getAction posts to the main looper
     * before sending the EventBus event.
     */
    public class WebAppInterface {
        public Context mContext;
        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getAction(String action) {
            // Only "singletap" is acted on, and any other action string is ignored. A null action
            // would throw here.
            if (action.equals("singletap")) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new SingleTapEvent());
                    }
                });

            }
        }
    }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    /* No web menu for HTML content */
    if( !isHtml ) {
        getMenuInflater().inflate(R.menu.base_web_menu, menu);
        MenuItem backMenuItem = menu.findItem(R.id.web_menu_back_item);
        MenuItem forwardMenuItem = menu.findItem(R.id.web_menu_forward_item);
        MenuItem reloadMenuItem = menu.findItem(R.id.web_menu_reload_item);

        // The external-browser and share items are enabled and shown only when their launch flags
        // allow it.
        if (allowExternal) {
            MenuItem externalMenuItem = menu.findItem(R.id.web_menu_external_browser_item);
            if (externalMenuItem != null) {
                externalMenuItem.setEnabled(true);
                externalMenuItem.setVisible(true);
            }
        }

        if (allowShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.web_menu_share_item);
            if (shareMenuItem != null) {
                shareMenuItem.setEnabled(true);
                shareMenuItem.setVisible(true);
            }
        }

        if (backMenuItem != null) backMenuItem.setEnabled(true);
        if (forwardMenuItem != null) forwardMenuItem.setEnabled(true);
    }
    return true;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // The WebView is destroyed after the activity's own teardown.
    mWebView.destroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    /* Handle presses on the action bar items */
    /* COMMON MENU ACTIONS */
    switch (item.getItemId()) {
      case android.R.id.home:
        /* Go back */
        onBackPressed();
        return true;
    }
    
    if (item.getItemId() == R.id.web_menu_external_browser_item) {
      Intent externalBrowser = new Intent(Intent.ACTION_VIEW);
      // Opens the page currently shown, not the original launch URL.
      externalBrowser.setData(android.net.Uri.parse(mWebView.getUrl()));
      startActivity(externalBrowser);
    }
    
    if (item.getItemId() == R.id.web_menu_share_item) {
      // Requires a non-empty launch URL, which is sent as plain text through the system chooser.
      if (mShareUrl != null && !TextUtils.isEmpty(mShareUrl) && mShareUrl.length() > 0) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Link");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, mShareUrl);
        startActivity(Intent.createChooser(intent, "Share URL using..."));
      }
    }
    
    if (item.getItemId() == R.id.web_menu_back_item) mWebView.goBack();
    if (item.getItemId() == R.id.web_menu_forward_item) mWebView.goForward();
    if (item.getItemId() == R.id.web_menu_reload_item) {
      if (isLoading) mWebView.stopLoading(); else mWebView.reload();
    }
    
    // Every item, including the ones handled above, still falls through to the superclass.
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    mWebView.onPause();
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Reapplies the history that onSaveInstanceState stored, since onCreate skipped loading for
    // this case.
    if (mWebView != null) mWebView.restoreState(savedInstanceState);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    mWebView.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mWebView != null) mWebView.saveState(outState);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start so the window fills both the width and height of the screen.
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
  }
}
