/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal;

import android.os.Build;

public final class Version {
    public static final String SDK_VERSION = "stand-in";

    private Version() {
    }

    /** The ad networks this build supports: none beyond AdMarvel itself. */
    public static String getSDKSupported(boolean withVersions) {
        return "";
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
