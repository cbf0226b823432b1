/*
 * Declares the two Retrofit calls made to Google endpoints: reading the state of a Play
 * subscription purchase, and exchanging a refresh token for an access token. Each method only
 * returns a Call, so nothing goes over the network until the caller executes or enqueues it.
 */
package com.alvavex.fulfillmentkit.apicontrol.utils

import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.Subscription

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Google APIs used by FulfillmentService: the Play Developer API subscription state and the
 * OAuth token refresh. Built by [ApiUtils.getAPIService].
 */
interface APIService {

    /**
     * The three path values fill the URL in the order package, subscription, purchase token, and
     * the access token travels as a query parameter.
     */
    @GET("androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}")
    fun subscriptionDetails(@Path("packageName") packageName: String?,
                            @Path("subscriptionId") subscriptionId: String?,
                            @Path("token") purchaseToken: String?,
                            @Query("access_token") accessToken: String?): Call<Subscription>

    /**
     * The three fields are sent as a form-encoded body, and the grant type is whatever string the
     * caller passes.
     */
    @FormUrlEncoded
    @POST("o/oauth2/token")
    fun accessToken(@Field("grant_type") grantType: String?,
                    @Field("client_id") clientId: String?,
                    @Field("refresh_token") refreshToken: String?): Call<Auth>
}
