/*
 * Reports the push id update to a required listener as a plain success or failure.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of the push registration id update (PUT device). A 2xx answer calls onSuccess; any other status
 * or a failed request calls onFail.
 */
@Deprecated("")
internal class RegisterGcmIdCallback(private val mListener: Listeners.RegisterGCMIdListener) : Callback<Void> {

    /**
     * Unlike the other Void callbacks, the listener is non-null here, so it is always notified.
     */
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) {
            mListener.onSuccess()
        } else {
            mListener.onFail()
        }
    }

    /**
     * A transport error reports the same onFail as a non-2xx status, so the listener cannot tell
     * them apart.
     */
    override fun onFailure(call: Call<Void>, throwable: Throwable) {
        mListener.onFail()
    }
}
