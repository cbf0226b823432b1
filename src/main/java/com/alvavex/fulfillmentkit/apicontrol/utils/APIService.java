package com.alvavex.fulfillmentkit.apicontrol.utils;

import com.alvavex.fulfillmentkit.apicontrol.model.Auth;
import com.alvavex.fulfillmentkit.apicontrol.model.Subscription;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Google APIs used by FulfillmentService: the Play Developer API subscription state and the
 * OAuth token refresh. Built by {@link ApiUtils#getAPIService}.
 */
public interface APIService {

    @GET("androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}")
    Call<Subscription> subscriptionDetails(@Path("packageName") String packageName,
                                           @Path("subscriptionId") String subscriptionId,
                                           @Path("token") String purchaseToken,
                                           @Query("access_token") String accessToken);

    @FormUrlEncoded
    @POST("o/oauth2/token")
    Call<Auth> accessToken(@Field("grant_type") String grantType,
                           @Field("client_id") String clientId,
                           @Field("refresh_token") String refreshToken);
}
