/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.nativeads;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/** A native ad response: its XML and the target parameters of its request. */
public class AdMarvelNativeAd {
    private final String mXml;
    private final Map<String, String> mTargetParams;

    public AdMarvelNativeAd(String xml, Map<String, String> targetParams) {
        mXml = xml;
        mTargetParams = targetParams != null ? targetParams : new HashMap<String, String>();
    }

    public String getXml() {
        return mXml;
    }

    public Map<String, String> getTargetParams() {
        return mTargetParams;
    }

    /** Tracking pixels go to the ad server; with no server there is nothing to fire. */
    public void firePixelOfCustomAdEvents(String event, Context context, Handler handler) {
    }
}
