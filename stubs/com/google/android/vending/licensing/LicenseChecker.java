// Stand-in for the Google Play licensing library (play-licensing). There is no licence server:
// checkAccess ALWAYS refuses (dontAllow with Policy.NOT_LICENSED), so the licence check stays in
// force and an unlicensed copy is never let through.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy mPolicy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // The real checker answers asynchronously on its own thread; here the refusal is posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
    }
}
