/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal.mediation;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;

public interface InterstitialAdapterListener {
    void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String pubId, AdMarvelAd ad);

    void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String pubId, int errorCode,
                                         AdMarvelUtils.ErrorReason errorReason, AdMarvelAd ad);

    void onClickInterstitialAd(String clickUrl);

    void onCloseInterstitialAd();

    void onInterstitialDisplayed();

    void onReward(boolean grantReward, AdMarvelUtils.SDKAdNetwork adNetwork, String reward);
}
