package com.alvavex.svenbenny.applib

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitialListener
import com.admarvel.android.ads.AdMarvelInterstitialAds
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks

abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    companion object {

        /**
         * Static state shared by every activity instance and kept for the life of the process.
         */
        var PULLTOREFRESH_CALLED: Boolean = false
        var gridFragCount: Int = 0
        var isFcmPushEnabled: Boolean = false
        var isMagActivityActive: Boolean = false
        var isPushEnabled: Boolean = false
        var pagerItemLastPos: Int = 0
        /**
         * A static Context reference holds onto whatever was assigned here until it is replaced.
         */
        var mContext: Context? = null

        var CONTENT_TAG: String = ""
        val PLAYLIST_PLAYER_TAG: String = "PLAYLIST_PLAYER_TAG"
        val BOOKMARKS_TAG: String = "BOOKMARKS_TAG"
        val TOC_TAG: String = "TOC_TAG"
        val SEARCH_TAG: String = "SEARCH_TAG"
        val PLAYLIST_TAG: String = "PLAYLIST_TAG"
        val LOCAL_PREFERENCES: String = "LOCAL_PREFERENCES"
        val ALLOW_USER_DATA_COLLECTION_KEY: String = "ALLOW_USER_DATA_COLLECTION_KEY"

        // True when the device manufacturer is Amazon.
        val isDeviceAmazon: Boolean
            get() = Build.MANUFACTURER.equals("amazon", ignoreCase = true)

        fun showAdsInterstitialAd() {
            // Counts one read per call and stores it at once, so the count survives restarts.
            // Requires mAdsSharedPreferences and mAdsPrefsEditor to be set first, or the !!
            // throws.
            mAdsFrequencyCountRead = mAdsSharedPreferences!!.getInt(
                AD_PREFERENCE_FREQUENCY_AD_READ,
                0
            ) + 1
            mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, mAdsFrequencyCountRead)
            mAdsPrefsEditor!!.apply()
            mAdsPrefsEditor!!.commit()

            // A frequency of 0 turns interstitials off. With a frequency of 3, the third call
            // shows an ad and the count starts again from 0.
            if (mInterstitialFrequency != 0 && mInterstitialFrequency <= mAdsFrequencyCountRead) {
                // reset the frequency counter
                mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, 0)
                mAdsPrefsEditor!!.apply()
                mAdsPrefsEditor!!.commit()

                // AdColony takes precedence when both of its ids are set. AdMarvel is tried only
                // if AdColony is not configured. A set AdColony zone with a null listener throws.
                if (mAdColonyAppId != null && mAdColonyZoneId != null) {
                    AdColony.requestInterstitial(mAdColonyZoneId!!, mAdColonyListener!!)
                }
                else if (mAdMarvelPartnerId != null && mAdMarvelInterstitialSiteID != null &&
                         mAdMarvelInterstitialAds != null) {
                    // Uses the shared mContext, so a context must be assigned before an AdMarvel
                    // ad is requested.
                    mAdMarvelInterstitialAds!!.requestNewInterstitialAd(
                        mContext,
                        mTargetParams,
                        mAdMarvelPartnerId,
                        mAdMarvelInterstitialSiteID
                    )
                }
            }
        }

        @JvmField
        var mAdColonyAppId: String? = null
        @JvmField
        var mAdColonyZoneId: String? = null

        @JvmField
        var mAdMarvelPartnerId: String? = null
        @JvmField
        var mAdMarvelInterstitialSiteID: String? = null

        val AD_PREFERENCE_FILE = "AD_PREFERENCE_FILE"
        val AD_PREFERENCE_FREQUENCY_AD_READ = "AD_PREFERENCE_FREQUENCY_AD_READ"
        @JvmField
        var mAdsFrequencyCountRead = 0

        /**
         * Number of reads between interstitials. Zero or a value never reached means no ads are
         * shown.
         */
        @JvmField
        var mInterstitialFrequency = 0
        @JvmField
        var mAdsSharedPreferences: SharedPreferences? = null
        @JvmField
        var mAdsPrefsEditor: SharedPreferences.Editor? = null

        @JvmField
        var mAdColonyListener: AdColonyInterstitialListener? = null
        @JvmField
        var mAdMarvelInterstitialAds: AdMarvelInterstitialAds? = null
        @JvmField
        var mTargetParams: Map<String, Any>? = null

    }

}
