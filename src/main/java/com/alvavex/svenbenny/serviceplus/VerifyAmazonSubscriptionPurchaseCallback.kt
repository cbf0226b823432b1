/*
 * Relays an Amazon subscription purchase verification, using the same listener type as the issue
 * verification, so one listener can serve both.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of an Amazon subscription purchase verification (POST markets/amazon/purchase/subscription/{sku}). Any HTTP answer is passed on with its status code
 * (the listener judges it); a failed request calls onRequestFail.
 */
@Deprecated("")
internal class VerifyAmazonSubscriptionPurchaseCallback(private val mListener: Listeners.AmazonPurchaseIssueListener) : Callback<Void> {

    /**
     * Every HTTP answer is reported through onRequestSuccess; a 404, for example, arrives as 404.
     */
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        mListener.onRequestSuccess(response.code())
    }

    override fun onFailure(call: Call<Void>, throwable: Throwable) {
        mListener.onRequestFail()
    }
}
