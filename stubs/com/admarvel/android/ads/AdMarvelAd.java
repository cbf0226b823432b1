/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/** An ad response: its XML and the target parameters of its request. */
public class AdMarvelAd {
    private final String mXml;
    private final Map<String, Object> mTargetParams;
    private final boolean mRewardInterstitial;
    private final AdMarvelUtils.SDKAdNetwork mSdkAdNetwork;

    public AdMarvelAd(String xml, Map<String, Object> targetParams, boolean rewardInterstitial,
                      AdMarvelUtils.SDKAdNetwork sdkAdNetwork) {
        mXml = xml;
        mTargetParams = targetParams != null ? targetParams : new HashMap<String, Object>();
        mRewardInterstitial = rewardInterstitial;
        mSdkAdNetwork = sdkAdNetwork;
    }

    public String getXml() {
        return mXml;
    }

    public Map<String, Object> getTargetParams() {
        return mTargetParams;
    }

    public boolean isRewardInterstitial() {
        return mRewardInterstitial;
    }

    public AdMarvelUtils.SDKAdNetwork getSdkAdNetwork() {
        return mSdkAdNetwork;
    }

    /** Tracking pixels go to the ad server; with no server there is nothing to fire. */
    public void firePixelOfCustomAdEvents(String event, Context context, Handler handler) {
    }
}
