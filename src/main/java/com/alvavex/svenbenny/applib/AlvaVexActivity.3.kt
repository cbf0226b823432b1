package com.alvavex.svenbenny.applib

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone
import com.admarvel.android.ads.AdMarvelActivity
import com.admarvel.android.ads.AdMarvelAd
import com.admarvel.android.ads.AdMarvelInterstitialAds
import com.admarvel.android.ads.AdMarvelUtils
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import rx.subjects.PublishSubject

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
    /**
     * Listens for connectivity changes and posts each result to the default EventBus. On the first
     * connected or connecting state it unregisters itself, so later drops are not reported unless
     * it is registered again.
     */
    private val mOnNetworkConnectivityChanged = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val cm = this@AlvaVexActivity.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            val success = networkInfo != null && networkInfo.isConnectedOrConnecting

            EventBus.getDefault().post(NetworkConnectivityEvent(success))
            if (success) {
                // Clearing the flag together with the unregister keeps it true only while the
                // receiver is registered, so any unregister guarded by it is not repeated.
                unregisterReceiver(this)
                mNetworkReceiverRegistered = false
            }
        }
    }

    var mShareIntent: Intent? = null
    private var mUris: ArrayList<Uri>? = null
    private var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@AlvaVexActivity.mFavoritesService = Messenger(service)
            this@AlvaVexActivity.mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@AlvaVexActivity.mFavoritesService = null
            this@AlvaVexActivity.mBound = false
        }
    }
    private var mLoginPreferences: LoginPreferences? = null
    var toolbarTitle: TextView? = null
    private var oncreateCalled = false
    private var mNetworkReceiverRegistered = false
    var mCurrentVertical = -1
    protected var isSingleIssue = false
    protected var isToolbarBackButtonVisible = false
    lateinit var mDrawerToggle: ActionBarDrawerToggle
    var mMIBCompressor: MIBCompressor? = null
    var mToolbar: Toolbar? = null
    private var mAppVersion = "1.0"
    private var mAdMarvelActivity: AdMarvelActivity? = null

    private fun deleteVerticalScreenshots() {
        val sharedFile = this.externalCacheDir
        // listFiles() returns null if the directory cannot be read, which would throw in the
        // emptiness check. The directory listing is also read twice.
        if (sharedFile?.exists() == true) {
            if (sharedFile.listFiles().isNotEmpty()) {
                val files = sharedFile.listFiles()
                for (file in files) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Configure AdColony and set the AdColony Interstitial Ad listener, which displays the Ad once
     * it is filled. If Interstitial Ad is not filled, an AdMarvel Interstitial is requested
     * if the AdMarvel is enabled.
     */
    protected fun initAdColonyInterstitialAd(adColonyAppId: String?, adColonyZoneId: String?) {
        // Both ids are force-unwrapped, so a null app id or zone id throws here before any
        // listener is set.
        AdColony.configure(this, adColonyAppId!!, adColonyZoneId!!)
        mAdColonyListener = object : AdColonyInterstitialListener() {

            /** AdColony listener expiring interstitial ad listener  */
            override fun onExpiring(ad: AdColonyInterstitial?) {
                // An expiring interstitial is replaced by a fresh request on the same zone with
                // the same listener, so each expiry starts a new request cycle.
                AdColony.requestInterstitial(adColonyZoneId, mAdColonyListener!!)
            }

            /** AdColony listener request filled interstitial ad listener  */
            override fun onRequestFilled(ad: AdColonyInterstitial) {
                // A filled request is shown at once; nothing is cached for later display.
                ad.show()
            }

            /** AdColony listener request ad not filled listener  */
            override fun onRequestNotFilled(zone: AdColonyZone?) {
                if (mAdMarvelEnabled) {
                    // The companion fields are shared by every instance and start as empty strings
                    // rather than null, so these null checks let an empty partner or site id
                    // through. The interstitial object is only non-null after
                    // initAdMarvelInterstitialAd has run.
                    if (AlvaVexActivity.mAdMarvelPartnerId != null && AlvaVexActivity.mAdMarvelInterstitialSiteID != null && mAdMarvelInterstitialAds != null) {
                        mAdMarvelInterstitialAds!!.requestNewInterstitialAd(
                                AlvaVexActivity.mContext, AlvaVexActivity.mTargetParams,
                                AlvaVexActivity.mAdMarvelPartnerId, AlvaVexActivity.mAdMarvelInterstitialSiteID)
                    }
                }
            }

            /** AdColony listener opened interstitial ad listener  */
            override fun onOpened(ad: AdColonyInterstitial?) {
            }
        }
    }

    protected fun initAdMarvelInterstitialAd() {
        try {
            // On lookup failure mAppVersion keeps its default of "1.0", which is then sent as the
            // APP_VERSION target parameter.
            mAppVersion = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        AdMarvelUtils.initialize(this, HashMap())
        mAdMarvelInterstitialAds = AdMarvelInterstitialAds(this, 0, 7499117, 0xff00, 0)
        // The target map is kept in the companion object, so the most recent activity to call this
        // replaces the parameters used by every later fallback request.
        mTargetParams = HashMap()
        mTargetParams!!.put("APP_VERSION", mAppVersion)
        mAdMarvelInterstitialAds!!.setListener(object : AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

            override fun onAdmarvelActivityLaunched(activity: AdMarvelActivity, adMarvelInterstitialAds: AdMarvelInterstitialAds) {
                // The launched ad activity is kept so that a close callback can finish it; it
                // stays null if no activity was launched.
                mAdMarvelActivity = activity
            }

            override fun onCloseInterstitialAd(adMarvelInterstitialAds: AdMarvelInterstitialAds) {
                if (mAdMarvelActivity != null) {
                    mAdMarvelActivity!!.finish()
                }
            }

            override fun onReceiveInterstitialAd(adNetwork: AdMarvelUtils.SDKAdNetwork, adMarvelInterstitialAds: AdMarvelInterstitialAds, adMarvelAd: AdMarvelAd) {
                // Displays only when the SDK reports an interstitial is ready, so receiving an ad
                // does not by itself display anything.
                if (adMarvelInterstitialAds.isInterstitialAdAvailable) {
                    adMarvelInterstitialAds.displayInterstitial(this@AlvaVexActivity, adNetwork, adMarvelAd)
                }
            }

            override fun onClickInterstitialAd(clickUrl: String, adMarvelInterstitialAds: AdMarvelInterstitialAds) {

            }

            override fun onFailedToReceiveInterstitialAd(adNetwork: AdMarvelUtils.SDKAdNetwork,
                                                         adMarvelInterstitialAds: AdMarvelInterstitialAds, errorCode: Int,
                                                         errorReason: AdMarvelUtils.ErrorReason) {

            }

            override fun onInterstitialAdUnloaded(adMarvelInterstitialAds: AdMarvelInterstitialAds) {

            }

            override fun onRequestInterstitialAd(adMarvelInterstitialAds: AdMarvelInterstitialAds) {

            }

            override fun onInterstitialDisplayed(adMarvelInterstitialAds: AdMarvelInterstitialAds) {

            }
        })
    }

    private fun pauseInlineVideo() {
        val inlineVideoEvent = InlineVideoEvent()
        inlineVideoEvent.mPause = true
        EventBus.getDefault().post(inlineVideoEvent)
    }

    private fun pdfContentShareIntent() {
        // A new list replaces the last one on every call, so only the current page's screenshot is
        // shared.
        mUris = ArrayList()
        val manager = supportFragmentManager
        val pdfFragment = manager.findFragmentByTag(resources.getString(R.string.pdf_content))
        val showPdfContentFragment = pdfFragment as? ShowPdfContentFragment
        val extras = Bundle()

        if (showPdfContentFragment != null && showPdfContentFragment.isVisible) {
            // Screenshots are written under the PDF's own folder in a "screenshots" subfolder. If
            // the folder is missing and cannot be created, the method returns and the share
            // intent's extras stay unchanged.
            val sharedFile = File("${showPdfContentFragment.pdfPath}${File.separator}screenshots")
            if (!sharedFile.exists() && !sharedFile.mkdirs()) {
                return
            }

            // The background thumbnail is picked by mCurrentVertical. With the default of -1 the
            // path ends in ".../thumbnails/-1".
            val mPdfBackgroundImageUrlPath = "${showPdfContentFragment.pdfPath}/thumbnails/$mCurrentVertical"
            val bgImageBitmap = ImageLoader.getInstance().loadImageSync("file://$mPdfBackgroundImageUrlPath")
            val finalImage = showPdfContentFragment.saveScreenShotToShare(bgImageBitmap, sharedFile, mCurrentVertical)
            val imgUri: Uri

            if (Build.VERSION.SDK_INT >= 24) {
                imgUri = FileProvider.getUriForFile(
                        this, "${this.packageName}.provider", finalImage)
            } else {
                imgUri = Uri.fromFile(finalImage)
            }

            mUris!!.add(imgUri)
            extras.putString(Intent.EXTRA_SUBJECT, showPdfContentFragment.pdfName)

            if (MIBUtils.isKindle()) {
                // The store link follows the device type: Amazon's store on Kindle builds and
                // Google Play on all others.
                extras.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=${this.packageName}")
            } else {
                extras.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=${this.packageName}")
            }

            extras.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            // replaceExtras drops every extra already on mShareIntent. The intent must be set
            // before this runs, because it is force-unwrapped.
            mShareIntent!!.replaceExtras(extras)
        }
    }

    private fun showDemoMIB(singleIssue: Boolean) {
        this.isSingleIssue = singleIssue
        getDemoMibFromAssets()
        // The demo issue is loaded from assets first, because the content fragment is created from
        // it right after, with no source path.
        newContentFragmentFromMIB(null, 0, null, null, null, singleIssue, false)
    }

    fun actionBarForRemoveIssues() {
        // Show the back button on toolbar
        if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
            mToolbar!!.setNavigationIcon(R.drawable.ic_action_back)
        }

        toolbarTitle!!.visibility = View.GONE  // Hide toolbar title
        val actionBar = supportActionBar
        // The drawer indicator must be turned off for the home-as-up arrow to show in its place.
        mDrawerToggle.isDrawerIndicatorEnabled = false
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        isToolbarBackButtonVisible = true
        handleToolBarBackClick()
        setDrawerState(false)
    }

    fun checkRateReviewPop(config: AppConfig) {
        // Rate us 'x' days after installation
        val appRater = AppRater.getInstance(this)
        // The launch count goes up at most once per onCreate, because the flag is cleared here. It
        // is skipped once pull-to-refresh has set the shared PULLTOREFRESH_CALLED flag.
        if (config.isRateReviewEnabled() && oncreateCalled && !PULLTOREFRESH_CALLED) {
            oncreateCalled = false
            appRater.incrementAppLaunchCount()
        }

        // The thresholds are set before each popup check, so the current config's values always
        // apply even when the count was not increased.
        if (config.isRateReviewEnabled()) {
            appRater.setValues(config.getRateReviewMinDays(), config.getRateReviewAppUseCount(), config.getRateReviewAppEventCount())
            appRater.rateUsPopCheck()
        }
    }

    /**
     * Compress an Issue folder into an MIB file
     *
     * @param uncompressedIssue path where issue to be compressed is stored
     * @param destFile path where issue will be compressed in MIB format
     */
    fun compressIssue(uncompressedIssue: String, destFile: String) {
        // Throws if mMIBCompressor has not been assigned before this call.
        mMIBCompressor!!.compressFolderToMIB(uncompressedIssue, destFile)
    }

    companion object {
        val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        val BOOKMARKS_TAG = "bookmarks"
        val TOC_TAG = "toc"
        val SEARCH_TAG = "search"
        val PLAYLIST_TAG = "playlist"
        val LOG_TAG: String = AlvaVexActivity::class.java.simpleName
        private val ACTION_BAR_VISIBLE_KEY = "actionBarVisible"
        private val SHARE_GOOGLEPLUS = "com.google.android.apps.plus"
        private val SHARE_TWITTER = "com.twitter.android"
        private val SHARE_FACEBOOK = "com.facebook.katana"
        val LOCAL_PREFERENCES = "localPreferences"
        val ALLOW_USER_DATA_COLLECTION_KEY = "allowUserDataCollection"
        val AD_PREFERENCE_FILE = "ad_preference_file"
        val AD_PREFERENCE_FREQUENCY_AD_READ = "ad_frequency_ad_read"
        var mAdsSharedPreferences: SharedPreferences? = null
        var mAdsPrefsEditor: SharedPreferences.Editor? = null
        val COMPRESS_PROGRESS_TAG = "compress_progress"
        private val ACTION_BAR_BACKGROUND_COLOR_KEY = "actionBarBackgroundColor"
        private val WAS_NAV_FRAGMENT_VISIBLE = "issueFragActive"
        var mAdColonyListener: AdColonyInterstitialListener? = null
        /**
         * This is a process-wide flag shared by all instances, not per activity, and it outlives
         * any single activity.
         */
        var PULLTOREFRESH_CALLED = false
        var mAdMarvelInterstitialAds: AdMarvelInterstitialAds? = null
        var mTargetParams: MutableMap<String, Any>? = null
        /**
         * These are empty rather than null by default, so the null check in the AdColony fallback
         * only fails once they are assigned null.
         */
        var mAdMarvelPartnerId: String? = ""
        var mAdMarvelInterstitialSiteID: String? = ""
        private val PROVIDER_PACKAGE = "fileprovider"
        private val GRID_CONTENT_PATH = "grid_content_path"
    }
}
