/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. Only the members the
 * app and the bundled ad bridge call. It serves no ads: every interstitial request is answered
 * with onRequestNotFilled.
 */
package com.adcolony.sdk;

/** A filled interstitial; never made, as no ad is served. */
public class AdColonyInterstitial {
    private final String mZoneId;
    private boolean mExpired;

    public AdColonyInterstitial(String zoneId) {
        mZoneId = zoneId;
    }

    public String getZoneID() {
        return mZoneId;
    }

    public boolean show() {
        return false;
    }

    public boolean isExpired() {
        return mExpired;
    }

    /** Marks the interstitial expired. */
    public void a(boolean expired) {
        mExpired = expired;
    }
}
