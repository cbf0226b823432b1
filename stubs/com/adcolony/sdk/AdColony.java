/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. Only the members the
 * app and the bundled ad bridge call. It serves no ads: every interstitial request is answered
 * with onRequestNotFilled.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static int sRequests;

    private AdColony() {
    }

    /**
     * Always returns true and ignores its arguments, unlike the SDK, which configures itself with
     * the app and zone ids.
     */
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }

    /** No ad is served: the listener hears onRequestNotFilled on the main looper. */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        sRequests++;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }

    /** For tests: how many interstitials were requested so far. */
    public static int getTestRequestCount() {
        return sRequests;
    }

    /** Resumes the engine for an activity; there is none. */
    public static void a(Activity activity, AdColonyAppOptions options) {
    }
}
