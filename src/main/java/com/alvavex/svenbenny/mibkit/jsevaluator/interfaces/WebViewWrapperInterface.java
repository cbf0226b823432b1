/*
 * Owns a WebView that scripts are loaded into, and releases it.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

import android.webkit.WebView;

public interface WebViewWrapperInterface {
    WebView getWebView();

    void loadJavaScript(String js);

    void destroy();
}
