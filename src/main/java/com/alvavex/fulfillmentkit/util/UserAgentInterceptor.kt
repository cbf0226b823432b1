/*
 * An OkHttp interceptor that sets the User-Agent header of each outgoing request to the fixed
 * string it was built with, keeping the method and body.
 */
package com.alvavex.fulfillmentkit.util

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class UserAgentInterceptor(@JvmField val mUserAgent: String) : Interceptor {

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {

    val originalRequest = chain.request()
    val requestWithUserAgent = originalRequest.newBuilder()
        .header("User-Agent", mUserAgent)
        .method(originalRequest.method(), originalRequest.body())
        .build()
    return chain.proceed(requestWithUserAgent)
  }

}
