package com.alvavex.svenbenny.mibkit.jsevaluator;

import android.webkit.JavascriptInterface;

import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.CallJavaResultInterface;

public class JavaScriptInterface {
    public final CallJavaResultInterface mCallJavaResultInterface;

    public JavaScriptInterface(CallJavaResultInterface callJavaResultInterface) {
        mCallJavaResultInterface = callJavaResultInterface;
    }

    /**
     * Only methods with this annotation can be called from page JavaScript. The result string is
     * passed unchanged to the callback.
     */
    @JavascriptInterface
    public void returnResultToJava(String result) {
        mCallJavaResultInterface.jsCallFinished(result);
    }

    // You can add more methods here that can be called via JavaScript. Just make sure to add the @JavascriptInterface annotation to each and every one of them.
}
