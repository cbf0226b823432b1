/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public final class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADMARVEL,
        GOOGLEPLAY,
        ADCOLONY,
        GENERIC
    }

    public enum ErrorReason {
        NO_AD_FOUND,
        NO_NETWORK_CONNECTIVITY,
        AD_UNIT_NOT_ABLE_TO_LOAD,
        AD_REQUEST_TIMEOUT,
        UNKNOWN
    }

    private static boolean sInitialized;
    private static String sUserId;

    private AdMarvelUtils() {
    }

    /** publisherIds maps ad networks to their ids; callers pass maps of several key types. */
    @SuppressWarnings("rawtypes")
    public static void initialize(Activity activity, Map publisherIds) {
        // Only sets the flag; the activity and publisher ids are ignored, while the SDK sets
        // itself up with them.
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getUserId() {
        return sUserId;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }
}
