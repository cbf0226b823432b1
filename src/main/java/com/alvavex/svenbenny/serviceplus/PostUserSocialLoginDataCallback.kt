/*
 * Collapses the Retrofit result of the social login post into a yes/no listener call, so status
 * codes and errors are not passed on.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of posting the social login data (POST social_logins). A 2xx answer calls onSuccess; any other status
 * or a failed request calls onFail.
 */
@Deprecated("")
internal class PostUserSocialLoginDataCallback(private val mListener: Listeners.PostUserSocialLoginDataListener?) : Callback<Void> {

    /**
     * A null listener swallows every outcome; a non-null one hears exactly once per call.
     */
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) {
            mListener?.onSuccess()
        } else {
            mListener?.onFail()
        }
    }

    override fun onFailure(call: Call<Void>, throwable: Throwable) {
        mListener?.onFail()
    }
}
