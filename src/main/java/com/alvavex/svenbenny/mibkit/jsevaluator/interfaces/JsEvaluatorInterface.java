package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

import android.webkit.WebView;

public interface JsEvaluatorInterface {

    WebView getWebView();

    /**
     * Evaluate a piece of JavaScript code. Changes are permanent.
     *
     * @param script The command to execute.
     */
    void evaluate(String script);

    /**
     * Evaluate a piece of JavaScript code. Changes are permanent.
     *
     * @param script  The command to execute.
     * @param handler Use the returned value for processing, this JsCallback's onResult method
     *                is called after the JS code is executed.
     */
    void evaluate(String script, JsCallback handler);

    void destroy();

    /**
     * Calls the named function with the given params. The result or the error is delivered to the
     * handler.
     */
    void callFunction(String function, JsCallback handler, String target, Object... params);
}
