/*
 * Turns a Google purchase verification response into a boolean verdict, keeping transport failures
 * separate from rejections.
 */
package com.alvavex.svenbenny.serviceplus

import java.net.HttpURLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of a Google purchase verification (POST purchases). As in the blocking
 * verifyGooglePurchase, only 200 and 201 count as verified; a failed request calls onRequestFail.
 */
@Deprecated("")
internal class VerifyGooglePurchaseCallback(private val mListener: Listeners.VerifyGooglePurchaseListener) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // For example, 201 gives true, 204 gives false, and a 400 also arrives as false rather
        // than through onRequestFail.
        val status = response.code()
        mListener.onRequestSuccess(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED)
    }

    override fun onFailure(call: Call<Void>, throwable: Throwable) {
        mListener.onRequestFail()
    }
}
