// Stand-in for the Twitter Kit sign-in SDK (twitter-core), which no registry serves. Only the
// members the app calls.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;

    /**
     * The secret is dropped here, unlike Twitter Kit, whose config keeps it for
     * getConsumerSecret().
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey() {
        return consumerKey;
    }
}
