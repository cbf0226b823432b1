/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. Only the members the
 * app and the bundled ad bridge call. It serves no ads: every interstitial request is answered
 * with onRequestNotFilled.
 */
package com.adcolony.sdk;

import android.app.Activity;

import app.adcolony.bridge.AdMessage;
import app.adcolony.bridge.CustomNativeAdView;

/** A native ad view made from the engine's message. */
public class AdColonyNativeAdView extends CustomNativeAdView {
    public final AdColonyNativeAdViewListener listener;

    public AdColonyNativeAdView(Activity activity, AdMessage message, AdColonyNativeAdViewListener listener) {
        super(activity, message, null);
        this.listener = listener;
    }
}
