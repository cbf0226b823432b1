/*
 * Receives the result of fingerprint authentication: success or error.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

interface FingerPrintCallback{

    fun onAuthenticated()
    fun onError()
}
