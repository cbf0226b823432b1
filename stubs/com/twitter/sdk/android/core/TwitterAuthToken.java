// Stand-in for the Twitter Kit sign-in SDK (twitter-core), which no registry serves. Only the
// members the app calls.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
