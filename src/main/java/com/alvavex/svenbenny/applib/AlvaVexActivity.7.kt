package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.gcm.GcmManager
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.serviceplus.FulfillmentService

import de.greenrobot.event.EventBus

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
	private lateinit var mDrawerToggle: ActionBarDrawerToggle
	private lateinit var mDrawerLayout: DrawerLayout
	private lateinit var mDrawerList: ListView
	private var mToolbar: Toolbar? = null
	private var toolbarTitle: TextView? = null
	protected lateinit var mActionBarDrawable: ColorDrawable


	@JvmField
	protected var mSystemUiHider: SystemUiHider? = null
	private var mShareActionProvider: AlvaVexShareActionProvider? = null

	var mAudioPlaylistPlayer: PlaylistPlayer? = null
	protected var mAlertDialog: AlertDialog? = null

	private var mCompressProgressDialog: CompressDialogFragment? = null
	var mBookmarksFullscreen: Boolean = false
		protected set
	var mPlaylistFullscreen: Boolean = false
		protected set

	private lateinit var alarmMgr: AlarmManager
	private lateinit var wakeAnalyticsPushIntent: PendingIntent

	var disableBackButton: Boolean = false
	private var mShareIntent: Intent? = null
	private var mShareMenuItem: MenuItem? = null
	private var mLogOutMenuItem: MenuItem? = null
	private lateinit var mSettingsMenuItem: MenuItem

	private var gridContentPath: String? = null
	private lateinit var gridSharedPreferences: SharedPreferences

	lateinit var pullToRefreshView: SwipeRefreshLayout

	lateinit var mLoginPreferences: LoginPreferences

	private var mMIBCompressor: MIBCompressor? = null
	private var mMIBDecompressor: MIBDecompressor? = null

	val mFulfillmentServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			// The binder is cast to FulfillmentBinder, so the service bound here must be
			// FulfillmentService running in the same process.
			mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
			isFulfillmentServiceBound = true
		}

		override fun onServiceDisconnected(name: ComponentName) {
			mFulfillmentBinder = null
			isFulfillmentServiceBound = false
		}
	}
	var isFulfillmentServiceBound = false
	var mAdMarvelEnabled: Boolean = false
	var mAdColonyEnabled: Boolean = false
	private var mNetworkReceiverRegistered = false
	private var oncreateCalled = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		oncreateCalled = true;
		// The application context is kept in a static field rather than the activity, so the
		// static reference does not hold the activity after it is destroyed.
		mContext = applicationContext
		PrefsHelper.init(applicationContext)
		// Pull to refresh starts disabled in stored prefs on every creation, matching
		// enablePullTORefresh(false) below.
		PrefsHelper.write("pull_to_refresh", false);
		mLoginPreferences = LoginPreferences(mContext)
		gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
		mAdMarvelEnabled = resources.getBoolean(R.bool.admarvel_enabled)
		mAdColonyEnabled = resources.getBoolean(R.bool.adcolony_enabled)
		// The ads editor and preferences are static and are reassigned each time an activity is
		// created.
		mAdsSharedPreferences = getSharedPreferences(AD_PREFERENCE_FILE, Context.MODE_PRIVATE)
		mAdsPrefsEditor = mAdsSharedPreferences.edit()
		// The fulfillment service is bound only when a network connection exists at creation;
		// without one the binder stays null until a later onCreate finds a connection.
		if (NetworkUtils.isConnectionAvailable(this)) {
			if (mFulfillmentBinder == null) {
				bindService(Intent(applicationContext, FulfillmentService::class.java), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
			}
		}

		CONTENT_TAG = resources.getString(R.string.nowreading_title)
		mActionBarDrawable = ColorDrawable(this.resources.getColor(R.color.custom_actionbar_background_color))
		mToolbar = findViewById(R.id.mag_toolbar)
		toolbarTitle = findViewById(R.id.mag_toolbar_title)

		setSupportActionBar(mToolbar)
		pullToRefreshView = findViewById(R.id.pull_to_refresh)
		pullToRefreshView.setOnRefreshListener(this)
		disableLayoutBehaviour()
		enablePullTORefresh(false)
		// The toolbar and the drawer toggle share one ColorDrawable, so changing its colour, as
		// restored from saved state, recolours both.
		mToolbar!!.setBackground(mActionBarDrawable)
		mDrawerLayout = findViewById(R.id.drawer_layout)
		mDrawerList = findViewById(R.id.left_drawer)
		mDrawerToggle = AlvaVexDrawerToggle(this, mDrawerLayout, mToolbar!!, 0, 0, mActionBarDrawable)
		mDrawerLayout.setDrawerListener(mDrawerToggle)
		EventBus.getDefault().register(this)
		// Fullscreen is set before the UI hider is set up so the hider starts from a fullscreen
		// window.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		mSystemUiHider = SystemUiHider.getInstance(this, window.decorView, 0)
		mSystemUiHider!!.setup()
		// Removing the window background avoids drawing it beneath the full-screen content layout.
		window.setBackgroundDrawable(null)

		// On recreation the saved state decides chrome visibility; on a fresh start the system UI
		// and action bar begin hidden.
		if (savedInstanceState != null) {
			val shouldRestoreHiddenControls = savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY)
			if (shouldRestoreHiddenControls) {
				mSystemUiHider!!.show()
			}
			val backgroundColor = savedInstanceState.getInt(ACTION_BAR_BACKGROUND_COLOR_KEY)
			// Zero is what getInt returns when the key is absent, so it means "keep the default
			// drawable colour" rather than a transparent bar.
			if (backgroundColor != 0) {
				mActionBarDrawable.color = backgroundColor
			}
			// If the navigation fragment was showing when state was saved, the back button stays
			// disabled and the scrolling layout behaviour is switched back on.
			if (savedInstanceState.getBoolean(WAS_NAV_FRAGMENT_VISIBLE)) {
				disableBackButton = true
				enableLayoutBehaviour()
			}
			gridContentPath = savedInstanceState.getString(GRID_CONTENT_PATH)
		} else {
			mSystemUiHider!!.hide()
		}
		val fm = supportFragmentManager

		// Check to see if we have retained the worker fragment.
		var mRetainFragment = RetainFragment.findOrCreateRetainFragment(supportFragmentManager, TAG_DECOMPRESSOR)

		// If not retained (or first time running), we need to create of attach the task
		mMIBDecompressor = mRetainFragment.retainObject as MIBDecompressor?

		// If the decompressor instance is null, create it and attach it to the retain fragment.
		if (mMIBDecompressor == null || mMIBDecompressor!!.isShutdown) {
			// A retained decompressor that has already been shut down cannot be reused, so it is
			// replaced as if none had been retained; the compressor below is reused whenever it is
			// non-null.
			mMIBDecompressor = MIBDecompressor(applicationContext)
			// Tell the fragment to keep track of the instance across config changes.
			mRetainFragment.retainObject = mMIBDecompressor
		}

		mRetainFragment = RetainFragment.findOrCreateRetainFragment(supportFragmentManager, TAG_COMPRESSOR)

		// If not retained (or first time running), we need to create it
		mMIBCompressor = mRetainFragment.retainObject as MIBCompressor?

		// If the compressor instance is null, create it and attach it to the retain fragment.
		if (mMIBCompressor == null) {
			mMIBCompressor = MIBCompressor(applicationContext)
			// Tell the fragment to keep track of the instance across config changes.
			mRetainFragment.retainObject = mMIBCompressor
		}

		// A progress dialog still attached under its tag after recreation is reused; otherwise a
		// new, unshown instance is prepared.
		var tmp = fm.findFragmentByTag(COMPRESS_PROGRESS_TAG)

		mCompressProgressDialog = if (tmp is CompressDialogFragment) {
			tmp
		} else {
			null
		}

		if (mCompressProgressDialog == null) {
			mCompressProgressDialog = CompressDialogFragment()
		}

		// The playlist player is retained so audio playback continues across configuration changes
		// instead of restarting.
		mRetainFragment = RetainFragment.findOrCreateRetainFragment(supportFragmentManager, PLAYLIST_PLAYER_TAG)
		mAudioPlaylistPlayer = mRetainFragment.retainObject as PlaylistPlayer?

		if (mAudioPlaylistPlayer == null) {
			// NO_ID means the new player starts with no media chosen.
			mAudioPlaylistPlayer = PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID)
			mRetainFragment.retainObject = mAudioPlaylistPlayer
		}
		val ab = supportActionBar
		if (ab != null) {
			ab.setHomeButtonEnabled(true)
			ab.setDisplayHomeAsUpEnabled(true)

			if (savedInstanceState != null) {
				val shouldRestoreHiddenControls = savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY)
				if (shouldRestoreHiddenControls) {
					ab.show()
				} else {
					ab.hide()
				}
			} else {
				ab.hide() //hide action bar by default
			}
		}

		RenderUtils.initRenderer(applicationContext)
		mBookmarksFullscreen = resources.getBoolean(R.bool.bookmarks_fullscreen)
		mPlaylistFullscreen = resources.getBoolean(R.bool.playlist_fullscreen)
		isPushEnabled =
				resources.getBoolean(R.bool.brand_push_enabled) || resources.getBoolean(R.bool.brand_localytics_push_enabled)
		isFcmPushEnabled =
				resources.getBoolean(R.bool.brand_firebase_push_enabled) || resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)

		// Push lifecycle callbacks are registered on the application on every onCreate while push
		// is enabled and the device is not an Amazon one.
		if (isPushEnabled && !isDeviceAmazon) {
			application.registerActivityLifecycleCallbacks(GcmManager.getInstance())
		}

		if (isFcmPushEnabled && !isDeviceAmazon) {
			application.registerActivityLifecycleCallbacks(FcmManager.getInstance())
		}

		// Record App launch
		val event = AppEvents()
		val alvavexAly = AlvaVexAnalyticsEvents()
		alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val intent = Intent(this, AnalyticsDataPushService::class.java)
		wakeAnalyticsPushIntent = PendingIntent.getService(this, 0, intent, 0)
		event.analytics_event_id = alvavexAly.getEventId("Application launch")
		PushEventInDB.getInstance().insertInDB(this, event)

		// Schedule the analytics push service roughly every hour
		val ONE_HOUR_INTERVAL = (60 * 60 * 1000).toLong()
		// Inexact repeating lets the system batch the wakeup with others; the pending intent uses
		// request code 0 and no flags, so each onCreate resolves to the same PendingIntent and the
		// alarm is replaced rather than duplicated.
		alarmMgr.setInexactRepeating(
			AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ONE_HOUR_INTERVAL,
			ONE_HOUR_INTERVAL, wakeAnalyticsPushIntent
		)
		ConfigPrefs.getInstance(applicationContext).save(
			resources.getBoolean(R.bool.brand_play_background_video_enabled),
			resources.getBoolean(R.bool.brand_enable_highlight_search_block),
			resources.getString(R.string.mib_search_placeholder),
			resources.getString(R.string.mib_search_message_no_data)
		)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.main_menu, menu)

		mShareMenuItem = menu.findItem(R.id.shareActionItem)
		mLogOutMenuItem = menu.findItem(R.id.logoutActionItem)
		mSettingsMenuItem = menu.findItem(R.id.app_settings)
		mShareActionProvider = MenuItemCompat.getActionProvider(mShareMenuItem) as? AlvaVexShareActionProvider

		// The share intent survives menu re-creation; it is built once as a multi-item send with
		// any MIME type.
		if (mShareIntent == null) {
			mShareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
			mShareIntent!!.type = "*/*"
		}

		mShareActionProvider?.setShareIntent(mShareIntent!!)
		mShareActionProvider?.setOnShareTargetSelectedListener(this)

		// The share item starts hidden and is shown only once there is content to share.
		mShareMenuItem!!.isVisible = false
		return true
	}

	override fun onDestroy() {
		super.onDestroy()
		// Unbinding is guarded by the bound flag, which only onServiceConnected sets, so a bind
		// that never connected is not unbound here.
		if (isFulfillmentServiceBound) {
			unbindService(mFulfillmentServiceConnection)
		}
		EventBus.getDefault().unregister(this)
		// The receiver is unregistered only if this activity recorded registering it;
		// unregistering an unregistered receiver throws.
		if (mNetworkReceiverRegistered) {
			unregisterReceiver(mOnNetworkConnectivityChanged)
			mNetworkReceiverRegistered = false
		}

		// Retained work and shared singletons are torn down only when the activity is really
		// finishing; on a configuration change the compressor, decompressor and playlist player
		// live on in their retain fragments and are picked up again by the next onCreate.
		if (!isChangingConfigurations) {
			if (mMIBDecompressor != null) {
				mMIBDecompressor!!.cancel()
				mMIBDecompressor = null
			}
			if (mMIBCompressor != null) {
				mMIBCompressor!!.cancel()
				mMIBCompressor = null
			}
			AlvaVexSingletonManager.getInstance().clearAll()
			ClickableAreaSingleton.getInstance().clearBlock()
			SlideShowObjectStateHandler.getInstance().clear()
			PrefsHelper.writeUrl("html_zip_content_url", null)
		}
		// The trigger-action state is fetched with the application context before its static
		// remove calls run, so it exists before it is cleared.
		if (!isChangingConfigurations) {
			ClickableAreaTriggerActionState.getInstance(applicationContext)
			ClickableAreaTriggerActionState.removeName()
			ClickableAreaTriggerActionState.removeValue()
			ClickableAreaTriggerActionState.removeReadValue()
			ClickableAreaTriggerActionState.clearAll()
		}
		// A dialog still showing when the activity is destroyed is dismissed to avoid leaking its
		// window.
		if (mAlertDialog != null) {
			if (mAlertDialog!!.isShowing) {
				mAlertDialog!!.dismiss()
			}
		}
	}

	companion object {
		@JvmField
		var isFcmPushEnabled: Boolean = false
		var isPushEnabled: Boolean = false // True if this is push enabled
		lateinit var mAdsPrefsEditor: SharedPreferences.Editor
		lateinit var mAdsSharedPreferences: SharedPreferences
		@JvmField
		var mContext: Context? = null
		@JvmField
		var CONTENT_TAG: String = ""
		/**
		 * These keys and tags are lateinit and are never assigned in this class; reading one
		 * before it is set throws UninitializedPropertyAccessException.
		 */
		lateinit var PLAYLIST_PLAYER_TAG: String
		lateinit var ACTION_BAR_VISIBLE_KEY: String
		lateinit var COMPRESS_PROGRESS_TAG: String
		lateinit var ACTION_BAR_BACKGROUND_COLOR_KEY: String
		lateinit var WAS_NAV_FRAGMENT_VISIBLE: String
		lateinit var AD_PREFERENCE_FILE: String
		lateinit var GRID_CONTENT_PATH: String
		private const val TAG_DECOMPRESSOR = "decompressor"
		private const val TAG_COMPRESSOR = "compressor"
	}
}
