/*
 * Creates an APIService proxy from a new Retrofit instance with a Gson converter on every call,
 * and caches nothing between calls.
 */
package com.alvavex.fulfillmentkit.apicontrol.utils

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit [APIService] for a base URL.
 */
object ApiUtils {

    /**
     * @param baseUrl the API base URL, ending with '/'
     * @param client  the HTTP client to use, or null for a default one
     */
    @JvmStatic
    fun getAPIService(baseUrl: String, client: OkHttpClient?): APIService {
        val builder = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
        // Without a client, Retrofit builds its own default OkHttpClient.
        if (client != null) {
            builder.client(client)
        }
        return builder.build().create(APIService::class.java)
    }
}
