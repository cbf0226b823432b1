/*
 * Receives either the result or an error message of a script evaluation.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}
