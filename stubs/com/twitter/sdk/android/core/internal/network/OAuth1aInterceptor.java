// Stand-in for the Twitter Kit sign-in SDK (twitter-core), which no registry serves. Only the
// members the app calls.
// Adds an OAuth 1.0a style Authorization header naming the consumer key and the session token;
// the stand-in does not sign requests (there is no Twitter service to accept them here).
package com.twitter.sdk.android.core.internal.network;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OAuth1aInterceptor implements Interceptor {
    private final TwitterSession session;
    private final TwitterAuthConfig authConfig;

    public OAuth1aInterceptor(TwitterSession session, TwitterAuthConfig authConfig) {
        this.session = session;
        this.authConfig = authConfig;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = session != null && session.getAuthToken() != null ? session.getAuthToken().token : "";
        // This stub adds no signature, nonce or timestamp, unlike Twitter Kit, which signs each
        // request with the consumer and token secrets.
        String header = "OAuth oauth_consumer_key=\"" + authConfig.getConsumerKey() + "\", oauth_token=\"" + token + "\"";
        return chain.proceed(request.newBuilder().header("Authorization", header).build());
    }
}
