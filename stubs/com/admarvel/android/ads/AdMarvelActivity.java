/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads;

import android.app.Activity;

/** The activity that shows an interstitial; never launched, as no ad is ever served. */
public class AdMarvelActivity extends Activity {
}
