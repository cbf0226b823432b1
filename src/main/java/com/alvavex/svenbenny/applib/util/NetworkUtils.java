/*
 * Static checks of the active network through ConnectivityManager; both answer false when no
 * ConnectivityManager can be had.
 */
package com.alvavex.svenbenny.applib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Questions about the device's network connection.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network is connected (or connecting) right now.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as no connection.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when the active connection is metered (mobile data), so large downloads ask first.
     */
    public static boolean inConnectionMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the platform's own metered flag for the active network, so Wi-Fi can count as
        // metered too.
        return cm != null && cm.isActiveNetworkMetered();
    }
}
