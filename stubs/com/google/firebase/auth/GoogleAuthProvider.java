// Stand-in for Firebase Authentication's Google provider (not served by the registry).
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Both tokens are dropped, unlike Firebase.
        return new AuthCredential("google.com");
    }
}
