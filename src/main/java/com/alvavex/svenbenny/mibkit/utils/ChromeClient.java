/*
 * Extends WebChromeClient so that HTML5 fullscreen video is shown by laying the WebView's
 * FrameLayout over the activity's decor view with immersive system UI, and popup windows open in a
 * new WebViewActivity. onShowCustomView saves the window's system UI flags, requested orientation
 * and callback. onHideCustomView removes the view, restores those values and then notifies the
 * callback, so each hide must follow a show.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;

/**
 * vererbte klasse von WebChromeClient um die Darstellung einer Webseite korrekt zu gestalten.
 */

public class ChromeClient extends WebChromeClient {
    public WebView mWebView;
    public Activity mActivity;
    public int mOriginalOrientation;
    public int mOriginalSystemUiVisibility;
    public CustomViewCallback mCustomViewCallback;
    public FrameLayout mCustomView;

    public ChromeClient(Activity activity, WebView webView) {
        mWebView = webView;
        mActivity = activity;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // The decor view is a FrameLayout, so the cast holds and removeView undoes the addView
        // from onShowCustomView.
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        mCustomView = null;
        mActivity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        mActivity.setRequestedOrientation(mOriginalOrientation);
        // Notified only after the UI is restored; the callback tells the WebView that fullscreen
        // has ended.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A show request while a view is already up hides the current one and does not show the
        // new view. Views that are not FrameLayouts are ignored, leaving their callback unused.
        if (mCustomView != null) {
            onHideCustomView();
        } else if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            View focusedChild = frame.getFocusedChild();
            // The script attaches an 'ended' listener to the first video element, once per
            // element. The repeated var declaration keeps the earlier value of
            // _ytrp_html5_video_last, so a second injection skips a video already hooked. The call
            // only reaches an object exposed to the page as _VideoEnabledWebView.
            if (mWebView != null && mWebView.getSettings().getJavaScriptEnabled()) {
                // notifies the page's video end handler when the html5 video ends
                mWebView.loadUrl("javascript:" +
                        "var _ytrp_html5_video_last;" +
                        "var _ytrp_html5_video = document.getElementsByTagName('video')[0];" +
                        "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {" +
                        "_ytrp_html5_video_last = _ytrp_html5_video;" +
                        "function _ytrp_html5_video_ended() {" +
                        "_VideoEnabledWebView.notifyVideoEnd();" +
                        "}" +
                        "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);" +
                        "}");
            }
            mCustomView = frame;
            // Saved before anything changes so onHideCustomView can put back exactly these values.
            mOriginalSystemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = mActivity.getRequestedOrientation();
            mCustomViewCallback = callback;
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.addView(mCustomView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The layout flags let the content extend under the bars, while the hide and
            // fullscreen flags remove the status and navigation bars.
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * This overload does not use the FrameLayout handling above and passes straight to the
     * default.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    /**
     * if the webciew is used for video play,
     * this is an good way to inject original videoPoster
     * which replaces white box
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A poster is supplied only while a custom view is showing; null otherwise lets the
        // WebView use its default.
        if (mCustomView == null) {
            return null;
        }
        return BitmapFactory.decodeResource(mWebView.getResources(), R.drawable.x__ic_bg_addmagazine_off);
    }

    /**
     * Handles popup windows (e.g. a link with "target=_blank")
     * by opening the link in a new WebViewActivity
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The link URL comes from the hit test of the clicked element, not from resultMsg.
        // FLAG_ACTIVITY_NEW_TASK is needed because the WebView's context may not be an Activity,
        // and returning false tells the WebView that no new window was created.
        WebView.HitTestResult result = view.getHitTestResult();
        if (result != null) {
            String url = result.getExtra();
            if (url != null) {
                Context ctx = view.getContext();
                Intent webViewActivityIntent = new Intent(ctx, WebViewActivity.class);
                webViewActivityIntent.putExtras(WebViewActivity.createBundle(url, true, false));
                webViewActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(webViewActivityIntent);
            }
        }
        return false;
    }
}
