/*
 * Wraps a WebView that fills the block and loads the URL chosen by getContentUrl during
 * construction. The block's isFollowLinks, checked on every navigation, decides whether clicked
 * links load.
 */
package com.alvavex.semblekit.blockviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alvavex.semblekit.model.blocks.WebViewBlock;

import java.io.File;

/**
 * View of a web view block: shows the block's HTML file from the page's folder
 * (HTMLFolder/HTMLFilename), or else its URL. Links inside are followed only when the block
 * allows it.
 */
public class SembleWebView extends BlockView {

    public final WebViewBlock mWebViewBlock;
    public final WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public SembleWebView(Context context, WebViewBlock block, File issueRootFileDir) {
        super(context, block);
        mWebViewBlock = block;
        mWebView = new WebView(context);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // true keeps the page where it is
                return !mWebViewBlock.isFollowLinks();
            }
        });

        String url = getContentUrl(block, issueRootFileDir);
        // With neither a file nor a URL, the WebView is still added but stays empty.
        if (url != null) {
            mWebView.loadUrl(url);
        }
        addView(mWebView);
    }

    /**
     * The local HTML file when the block names one, else the block's URL (null when neither).
     */
    public static String getContentUrl(WebViewBlock block, File issueRootFileDir) {
        // A named file takes precedence, and the web URL is used only when no file name is set.
        if (!TextUtils.isEmpty(block.getHTMLFilename())) {
            // An empty folder means the file sits directly in the issue root. Example: folder html
            // and file index.html give the file URI of issueRootFileDir/html/index.html.
            File folder = TextUtils.isEmpty(block.getHTMLFolder())
                    ? issueRootFileDir : new File(issueRootFileDir, block.getHTMLFolder());
            return Uri.fromFile(new File(folder, block.getHTMLFilename())).toString();
        }
        if (!TextUtils.isEmpty(block.getWebUrl())) {
            return block.getWebUrl();
        }
        return null;
    }
}
