/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal.mediation;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;

public interface AdMarvelAdapterListener {
    void onReceiveAd(View view);

    void onReceiveNativeAd(Object nativeAd);

    void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason errorReason);

    void onClickAd(String clickUrl);

    void onClose();
}
