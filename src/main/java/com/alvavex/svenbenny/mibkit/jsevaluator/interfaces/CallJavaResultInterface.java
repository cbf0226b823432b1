/*
 * Receives the string result that script code sends back to Java.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

public interface CallJavaResultInterface {
    void jsCallFinished(String s);
}
