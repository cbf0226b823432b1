/*
 * Forwards the Retrofit outcome of an Amazon purchase update to its listener without classifying
 * status codes.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of an Amazon purchase update (POST markets/amazon/update_purchases/updates). Any HTTP answer is passed on with its status code
 * (the listener judges it); a failed request calls onRequestFail.
 */
@Deprecated("")
internal class UpdateAmazonPurchasesCallback(private val mListener: Listeners.AmazonUpdateListener) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // Even a 500 arrives here as onRequestSuccess(500); only a request that got no HTTP answer
        // reaches onRequestFail.
        mListener.onRequestSuccess(response.code())
    }

    override fun onFailure(call: Call<Void>, throwable: Throwable) {
        mListener.onRequestFail()
    }
}
