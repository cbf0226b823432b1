// Stand-in for Firebase Authentication's Twitter provider (not served by the registry).
package com.google.firebase.auth;

public final class TwitterAuthProvider {
    private TwitterAuthProvider() {
    }

    public static AuthCredential getCredential(String token, String secret) {
        // Token and secret are dropped, unlike Firebase.
        return new AuthCredential("twitter.com");
    }
}
