package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.IBinder
import android.os.Messenger
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.adcolony.sdk.AdColonyInterstitialListener
import com.admarvel.android.ads.AdMarvelActivity
import com.admarvel.android.ads.AdMarvelInterstitialAds
import com.google.gson.GsonBuilder
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import rx.subjects.PublishSubject

/**
 * Base activity for the magazine reader screens. It holds the shared state that subclasses read
 * and write. Fields are not initialised on construction, so `lateinit` views and the drawer toggle
 * must be assigned before any use, or access throws `UninitializedPropertyAccessException`.
 */
abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener,
                                 FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener,
                                 SemblePageNavigator, ExternalLinkHandler {

    protected var mToolbar: Toolbar? = null
    protected lateinit var mDrawerLayout: DrawerLayout

    protected lateinit var mDrawerToggle: ActionBarDrawerToggle
    protected lateinit var mDrawerList: ListView
    protected var mHeaderView: View? = null
    private var mDrawerListAdapter: DrawerListAdapter? = null
    private var mAlertDialog: AlertDialog? = null

    protected var mLogOutMenuItem: MenuItem? = null

    protected var mShareActionProvider: AlvaVexShareActionProvider? = null
    protected var mMenuItemVisibility: Int = 0
    private var mUris: ArrayList<Uri>? = null
    private var mFiles: ArrayList<File>? = null

    private var mLoginPreferences: LoginPreferences? = null

    protected var mAdMarvelActivity: AdMarvelActivity? = null

    protected var mMIBCompressor: MIBCompressor? = null

    protected var mMIBDecompressor: MIBDecompressor? = null

    protected var mCompressProgressDialog: CompressDialogFragment? = null

    protected var mFavoritesService: Messenger? = null

    protected var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null
    protected var disableBackButton: Boolean = false

    /**
     * The value -1 is used before any vertical has been selected.
     */
    protected var mCurrentVertical: Int = -1

    protected var mBound: Boolean = false
    protected var mNetworkReceiverRegistered: Boolean = false

    protected var mAudioPlaylistPlayer: PlaylistPlayer? = null

    protected var mPlaylistFullscreen: Boolean = false
    protected var mBookmarksFullscreen: Boolean = false

    /**
     * Weak references let each fragment be garbage-collected while it is still listed here.
     * `get()` on an entry may therefore return null.
     */
    protected var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null

    protected var mLogoutType: Int = 0

    protected var oncreateCalled = false
    protected var isArchiveFragment = false
    protected var isSingleIssue = false

    // Stores the fulfillment binder once the service connects
    private val mFulfillmentServiceConnection = object : ServiceConnection {

        // Disconnection changes nothing here. `mFulfillmentBinder` and `isFulfillmentServiceBound`
        // keep their last values after the service goes away.
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        // A binder of another type throws `ClassCastException`, and the binder is then cleared. In
        // that case `isFulfillmentServiceBound` stays as it was, so it is not set to true by this
        // call.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                mFulfillmentBinder = (service as FulfillmentService.FulfillmentBinder)
                isFulfillmentServiceBound = true

            } catch (cce: ClassCastException) {
                mFulfillmentBinder = null
            }

        }

    }
    /**
     * This is set only from `onServiceConnected` when the cast succeeds. Nothing shown here ever
     * resets it to false.
     */
    protected var isFulfillmentServiceBound: Boolean = false
    protected var mLogoutEnabled: Boolean = false

    protected var mAdMarvelEnabled = false
    protected var mAdColonyEnabled = false
    protected var mReadMibBackwards:Boolean = false

    protected var isToolbarBackButtonVisible = false

    protected var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    protected var gridSharedPreferences: SharedPreferences? = null
    protected var gridContentFragment: Fragment? = null

    protected lateinit var pullToRefreshView: SwipeRefreshLayout
    protected var toolbarTitle: TextView? = null

    protected lateinit var mActionBarDrawable: ColorDrawable
    protected var mShareIntent: Intent? = null
    protected var mShareMenuItem: MenuItem? = null
    protected var mSettingsMenuItem: MenuItem? = null


    protected var mSystemUiHider: SystemUiHider? = null

    lateinit var wakeAnalyticsPushIntent: PendingIntent

    lateinit var alarmMgr: AlarmManager

    protected var mAppVersion: String = "1.0"

    var gridContentPath: String? = null

    var mPdfContent = false

    /**
     * One Gson instance is shared by every subclass. The adapters registered here are used
     * whenever JSON fields declare `Block`, `Date`, `Rect` or `Tags`. Dropping an adapter leaves
     * that type to Gson's default reflective handling.
     */
    protected val mGson = GsonBuilder()
            .registerTypeAdapter(Block::class.java, BlockDeserializer())
            .registerTypeAdapter(Date::class.java, DateTypeAdapter())
            .registerTypeAdapter(Rect::class.java, RectDeserializer())
            .registerTypeAdapter(Tags::class.java, TagsDeserializer())
            .create()

    /**
     * These values live on the companion object, so they are shared by every instance of every
     * subclass. A value set by one activity stays visible to the next one until it is overwritten.
     */
    companion object {

        protected val ACTION_BAR_VISIBLE_KEY = "action_bar_visible"
        protected val WAS_NAV_FRAGMENT_VISIBLE = "was_nav_fragment_visible"
        protected val ACTION_BAR_BACKGROUND_COLOR_KEY = "action_bar_background_color"
        protected val LOG_TAG = "AlvaVexLib"

        protected val SHARE_GOOGLEPLUS = "SHARE_GOOGLEPLUS"
        protected val SHARE_TWITTER = "SHARE_TWITTER"
        protected val SHARE_FACEBOOK = "SHARE_FACEBOOK"
        protected val PLAYLIST_TAG = "PLAYLIST_PARENT"
        // These tags and keys have no default value. Reading one before it is assigned throws
        // `UninitializedPropertyAccessException`.
        protected lateinit var BOOKMARKS_TAG: String
        protected lateinit var TOC_TAG: String
        protected lateinit var SEARCH_TAG: String
        protected lateinit var LOCAL_PREFERENCES: String
        protected lateinit var ALLOW_USER_DATA_COLLECTION_KEY: String
        protected lateinit var PLAYLIST_PLAYER_TAG: String

        protected var pagerItemLastPos = 0
        protected var gridFragCount = 0
        protected val COMPRESS_PROGRESS_TAG = "PROGRESS"

        var PROVIDER_PACKAGE: String? = null
        lateinit var AD_PREFERENCE_FILE: String
        protected lateinit var AD_PREFERENCE_FREQUENCY_AD_READ: String
        protected var mAdsSharedPreferences: SharedPreferences? = null
        protected var mAdsPrefsEditor: SharedPreferences.Editor? = null
        protected var mAdsFrequencyCountRead = 0
        var mAdMarvelPartnerId: String? = null
        var mAdMarvelInterstitialSiteID: String? = null
        protected var mInterstitialFrequency = 0
        // This is a static reference to a `Context`. It outlives any single activity instance and
        // keeps whatever context was last stored here.
        protected var mContext: Context? = null

        var isMagActivityActive = false

        var isFcmPushEnabled = false
        var isPushEnabled = false

        var PULLTOREFRESH_CALLED = false

        // This starts as an empty string and is shared across instances through the companion
        // object.
        var CONTENT_TAG = ""
        val GRID_CONTENT_PATH = "gridContentPath"

        protected var mTargetParams: Map<String, Any>? = null
        protected var mAdColonyAppId: String? = null
        protected var mAdColonyZoneId: String? = null
        protected var mAdColonyListener: AdColonyInterstitialListener? = null
        protected var mAdMarvelInterstitialAds: AdMarvelInterstitialAds? = null

    }

}
