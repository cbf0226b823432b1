/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public final class Logging {
    public static final String TAG = "AdMarvel";

    private Logging() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
