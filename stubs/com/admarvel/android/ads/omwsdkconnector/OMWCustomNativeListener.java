/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomNativeListener {
    void onNativeAdReceived(OMWCustomNativeAd nativeAd);

    void onNativeAdFailedToReceived(int errorCode);

    void onNativeAdClicked();
}
