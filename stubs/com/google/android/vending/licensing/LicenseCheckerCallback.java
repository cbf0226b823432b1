// Stand-in for the Google Play licensing library (play-licensing), which no registry serves.
// Only the members the app calls. The licence server is not reachable here: every check is refused.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int ERROR_NOT_MARKET_MANAGED = 3;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
