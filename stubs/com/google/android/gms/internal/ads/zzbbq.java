/*
 * Stand-in for an internal logging class of Google Mobile Ads (com.google.android.gms.internal.ads),
 * which the registry does not serve. Only the member the app calls.
 */
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class zzbbq {
    private zzbbq() {
    }

    public static void zzc(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
