package com.alvavex.fulfillmentkit.apicontrol.utils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit {@link APIService} for a base URL.
 */
public final class ApiUtils {

    private ApiUtils() {
    }

    /**
     * @param baseUrl the API base URL, ending with '/'
     * @param client  the HTTP client to use, or null for a default one
     */
    public static APIService getAPIService(String baseUrl, OkHttpClient client) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create());
        if (client != null) {
            builder.client(client);
        }
        return builder.build().create(APIService.class);
    }
}
