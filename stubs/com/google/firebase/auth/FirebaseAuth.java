// Stand-in for Firebase Authentication (not served by the registry): a sign-in service that
// never signs anyone in. No user is current.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}
