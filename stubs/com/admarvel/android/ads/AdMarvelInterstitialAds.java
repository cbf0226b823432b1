/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds,
                                     AdMarvelAd adMarvelAd);

        void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds,
                                             int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onInterstitialAdUnloaded(AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onRequestInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds);

        void onInterstitialDisplayed(AdMarvelInterstitialAds adMarvelInterstitialAds);
    }

    private static int sRequests;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdMarvelInterstitialAdListener mListener;

    public AdMarvelInterstitialAds(Context context, int textBorderColor, int textBackgroundColor,
                                   int textFontColor, int backgroundColor) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        mListener = listener;
    }

    /** No ad is served: the listener hears of the request and then of its failure. */
    @SuppressWarnings("rawtypes")
    public void requestNewInterstitialAd(Context context, Map targetParams, String partnerId, String siteId) {
        sRequests++;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestInterstitialAd(AdMarvelInterstitialAds.this);
                    mListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL,
                            AdMarvelInterstitialAds.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    /** For tests: how many interstitials were requested so far. */
    public static int getTestRequestCount() {
        return sRequests;
    }

    public boolean isInterstitialAdAvailable() {
        return false;
    }

    /**
     * Always false and shows nothing, unlike the SDK, which opens the interstitial.
     */
    public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork adNetwork, AdMarvelAd adMarvelAd) {
        return false;
    }
}
