/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads), which the
 * registry does not serve. Only the members the app calls. It serves no ads: every load fails.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
