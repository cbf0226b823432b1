/*
 * Hosts the app's main screen. On create it sets the single-issue flags from resources, registers
 * the store manager for lifecycle callbacks, starts the issue manager and binds the fulfillment
 * service, whose connection later calls appConfigReceived. Navigation goes through
 * switchVisibleFragment: it finds a top-level screen by its title tag, hides the others, and shows
 * or adds the requested one. Reading titles are handed to the base class through loadPreviousMib
 * and the newContentFragment calls. Intents, banner links and event-bus events all end in
 * switchVisibleFragment or in showPendingIssuePreview, which waits until the linked issue is in
 * the product list. Drawer titles double as fragment tags, so both must use the same strings.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.analytics.FirebaseAnalyticsHandler
import com.alvavex.svenbenny.whitelabelapplication.analytics.OmnitureUpdateHandler
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.RSSFeedFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderSectionFragment
import com.twitter.sdk.android.core.TwitterAuthConfig
import de.greenrobot.event.EventBus
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File

/**
 * The launcher activity of the app: the store and library screens, the drawer and the reader,
 * all on top of [AlvaVexActivity]. It starts the app's core (issue and store managers, the
 * fulfillment service listeners) and routes internal links and notification clicks.
 */
open class WhiteLabelActivity : AlvaVexActivity() {

    /** Whether the config asks for the library-folders variant of the store. */
    var isFolderSectionEnabled: Boolean = false

    /** The progress dialog shown while the app config loads; dismissed once it arrives. */
    var progressDialog: ProgressDialog? = null

    /**
     * Created in onCreate from the application context; null before that.
     */
    var mLogoutPreferences: LogoutPreferences? = null

    /** The store screen currently shown: an [IssuesFragment] or a [LibraryFolderSectionFragment]. */
    var storeLibraryFragment: Fragment? = null

    private var mRssFeedUrl: String? = null
    private var mActivityConnection: ActivityFulfillmentServiceConnection? = null
    /**
     * Set by appConfigReceived; null until the connection delivers a config.
     */
    private var mAppConfig: AppConfig? = null

    val fireBaseAuth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    val twitterAuthConfig: TwitterAuthConfig
        get() = TwitterAuthConfig(resources.getString(R.string.twitter_consumer_key),
                resources.getString(R.string.twitter_consumer_secret))

    override fun onCreate(savedInstanceState: Bundle?) {
        // These static flags are set before super.onCreate runs, so anything the base class does
        // during creation already reads this build's values.
        isSingleIssueAppGoogle = resources.getBoolean(R.bool.is_single_issue_app_google)
        isSingleIssueAppAmazon = resources.getBoolean(R.bool.is_single_issue_app_amazon)
        isSingleIssueApp = resources.getBoolean(R.bool.is_single_issue_app)
        // The store manager follows the activities to set billing up when this activity starts;
        // it drops itself when this activity is destroyed, so a later one registers it again, once.
        application.unregisterActivityLifecycleCallbacks(StoreManager.instance)
        application.registerActivityLifecycleCallbacks(StoreManager.instance)
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mLogoutPreferences = LogoutPreferences(applicationContext)
        isFolderSectionEnabled = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean(FOLDER_SECTION_KEY, false)
        // Each onCreate sets this static flag again from whether the demo asset is present, so the
        // latest activity decides.
        sDemoAvailable = demoMibFromAssets != null

        SvenbennyUpdater.update(this)

        // The issue manager is a singleton holding this activity. onStart sets the reference
        // again, and onDestroy clears it only while it still points here.
        IssueManager.getInstance()!!.init(applicationContext)
        IssueManager.getInstance()!!.activity = this

        // The activity-level connection registers the config and store-library listeners.
        mActivityConnection = ActivityFulfillmentServiceConnection(this)
        // BIND_AUTO_CREATE starts the service if needed. The connection callbacks arrive later on
        // the main thread, so the config is not yet known when onCreate returns.
        bindService(Intent(applicationContext, com.alvavex.svenbenny.serviceplus.FulfillmentService::class.java),
                mActivityConnection!!, Context.BIND_AUTO_CREATE)

        setupDrawer()

        // Only a fresh start locks the orientation, shows the loading dialog and opens the store.
        // After a recreation the fragment manager restores the screens, and no loading dialog is
        // shown again.
        if (savedInstanceState == null) {
            lockScreenOrientation()
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage(resources.getString(R.string.loading_message))
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
            // Single-issue builds for Google or Amazon open no store screen here.
            if (!isSingleIssueAppGoogle && !isSingleIssueAppAmazon) {
                switchVisibleFragment(resources.getString(R.string.issues_title), 0)
            }
        }
        handleIntent(intent)
    }

    /**
     * Pull-to-refresh on the store: the library (for the signed-in role, if any) and the
     * purchases are fetched again.
     */
    override fun onRefresh() {
        PULLTOREFRESH_CALLED = true
        if (NetworkUtils.isConnectionAvailable(this)) {
            // The stored role is used only when the build enables OAuth; without a role the plain
            // product list is reloaded.
            val role = if (resources.getBoolean(R.bool.app_enable_oauth))
                ManageOAuth.getInstance(applicationContext).oAuthUserRole() else null
            if (role != null) {
                IssueManager.getInstance()!!.updateProductListWithRole(role)
            } else {
                IssueManager.getInstance()!!.updateProductList(false)
            }
            StoreManager.instance!!.updatePurchases(false)
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        }
        // The spinner is stopped right away in both branches, not when the reload completes.
        pullToRefreshView.isRefreshing = false
    }

    override fun onStart() {
        super.onStart()
        IssueManager.getInstance()!!.activity = this
        IssueManager.getInstance()!!.onStart()
    }

    override fun onStop() {
        // The issue manager stops before the base class does, the reverse of the order in onStart.
        IssueManager.getInstance()!!.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (mActivityConnection != null) {
            // This matches the bind in onCreate; the field is cleared so the connection is never
            // unbound twice.
            unbindService(mActivityConnection!!)
            mActivityConnection = null
        }
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        // A configuration change keeps the issue manager alive for the recreated activity; only a
        // real finish destroys it.
        if (!isChangingConfigurations) {
            IssueManager.getInstance()!!.destroy()
        }
        // The identity check keeps an older instance from clearing a newer activity that already
        // registered itself in its onStart.
        if (IssueManager.getInstance()!!.activity === this) {
            IssueManager.getInstance()!!.activity = null
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Purchase and billing results reach the store manager after the base class has seen them.
        StoreManager.instance!!.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Opens what an internal link or a notification click names: internal://issue/<id> opens the
     * store on that issue's preview, internal://library/open opens the store.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val data: Uri? = intent.data
        // An internal-scheme link wins over the notification flag when an intent carries both.
        if (data != null && INTERNAL_SCHEME == data.scheme) {
            handleInternalLink(data)
        } else if (intent.getBooleanExtra(IS_NOTIFICATION_CLICK, false)) {
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
        }
    }

    private fun handleInternalLink(uri: Uri) {
        val host = uri.host
        val segments = uri.pathSegments
        if ("issue" == host && segments.isNotEmpty()) {
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
            try {
                mPendingIssueId = segments[0].toLong()
            } catch (e: NumberFormatException) {
                LogUtils.w(LOG_TAG, "Bad issue id in " + uri)
            }
            showPendingIssuePreview()
        } else if ("library" == host) {
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
        }
    }

    /**
     * -1 means nothing is pending; showPendingIssuePreview treats every value up to zero as none.
     */
    private var mPendingIssueId: Long = -1

    /** A banner's internal://issue/<id> or internal://library/... link opens as the same link in an intent does. */
    override fun onEvent(event: InternalLinkEvent) {
        val uri = Uri.parse(INTERNAL_SCHEME + "://" + event.mDestination)
        if (uri.host == "issue" || uri.host == "library") handleInternalLink(uri) else super.onEvent(event)
    }

    /**
     * Adds the drawer items: store, reader, favourites, archive, help and about.
     */
    private fun setupDrawer() {
        // Each triple is icon, title and position. The position is the list size before the add,
        // so positions follow insertion order and shift by one when My Account is left out.
        val items = ArrayList<Triple<Int, String, Int>>()
        items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.issues_title), items.size))
        items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.nowreading_title), items.size))
        items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.favorites_title), items.size))
        items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.archive_title), items.size))
        if (isMyAccountEnabled) {
            items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.myaccount_title), items.size))
        }
        items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.help_title), items.size))
        items.add(Triple(R.drawable.ic_drawer_item, resources.getString(R.string.about_title), items.size))
        mDrawerItems = items
        // The header is added only once, so a repeated call does not stack a second header.
        if (mHeaderView == null) {
            mHeaderView = layoutInflater.inflate(R.layout.nav_drawer_header, mDrawerList, false)
            mDrawerList.addHeaderView(mHeaderView, null, false)
        }
        mDrawerListAdapter = DrawerListAdapter(this, R.layout.nav_drawer_item, items)
        mDrawerList.adapter = mDrawerListAdapter
        mDrawerList.onItemClickListener = mNavigationDrawerClickListener
    }

    private var mDrawerItems: ArrayList<Triple<Int, String, Int>> = ArrayList()

    /**
     * Titles act as keys: a title already in mDrawerItems is skipped, and a new item's position is
     * the current size of mDrawerItems.
     */
    private fun addDrawerItem(title: String) {
        for (item in mDrawerItems) {
            if (item.second == title) {
                return
            }
        }
        mDrawerListAdapter?.add(Triple(R.drawable.ic_drawer_item, title, mDrawerItems.size))
        mDrawerListAdapter?.notifyDataSetChanged()
    }

    open fun appConfigReceived(appConfig: AppConfig?) {
        mAppConfig = appConfig
        // The subscription API, unless the config marks it inactive, brings the My Account screen.
        if (appConfig?.subscription_api != null) {
            isMyAccountEnabled = appConfig.isSubscriptionApiEnabled
            if (isMyAccountEnabled) addDrawerItem(resources.getString(R.string.myaccount_title))
        }
    }

    fun saveFolderSectionEnabledState(enabled: Boolean) {
        getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(FOLDER_SECTION_KEY, enabled).apply()
        // A store already shown in the other variant is replaced by the configured one.
        val store = storeLibraryFragment
        // Example: enabling folders while an IssuesFragment is shown removes that fragment and
        // clears the reference. The switch that follows runs the pending removal first, finds no
        // tagged store and creates one afresh. A store that already matches the setting is kept.
        if (store != null && store.isAdded &&
                ((enabled && store !is LibraryFolderSectionFragment) || (!enabled && store !is IssuesFragment))) {
            supportFragmentManager.beginTransaction().remove(store).commitAllowingStateLoss()
            storeLibraryFragment = null
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
        }
    }

    fun showRSSFeed() {
        addDrawerItem(resources.getString(R.string.rss_feed_title))
    }

    fun setRSSFeedURL(url: String?) {
        mRssFeedUrl = url
    }

    fun userDataRequestBody(json: JSONObject): RequestBody {
        // The JSON string is sent as UTF-8 text with the application/json media type.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
    }

    fun postUserSocialLoginData(body: RequestBody) {
        // With no binder yet nothing is posted; success or failure is only logged.
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.postUserSocialLoginData(body, object : Listeners.PostUserSocialLoginDataListener {
                override fun onSuccess() {
                    LogUtils.d(LOG_TAG, "Social login data posted")
                }

                override fun onFail() {
                    LogUtils.e(LOG_TAG, "Unable to post social login data")
                }
            })
        }
    }

    /**
     * Shows the logout action in the options menu.
     */
    fun showLogout() {
        // The flag is set before the menu is invalidated, so the rebuilt menu already includes the
        // logout action.
        mLogoutVisible = true
        val event = ShowLogOutEvent()
        event.show = 1
        EventBus.getDefault().post(event)
        invalidateOptionsMenu()
    }

    private var mLogoutVisible = false

    fun onEventMainThread(event: ShowLogOutEvent) {
        // Any show value other than 1 hides the logout action.
        mLogoutVisible = event.show == 1
        invalidateOptionsMenu()
    }

    fun onEventMainThread(event: RemoveLogOutEvent) {
        // Only remove == 1 hides the action; any other value leaves the menu as it is.
        if (event.remove == 1) {
            mLogoutVisible = false
            invalidateOptionsMenu()
        }
    }

    /**
     * Issues whose download finished while the app was away are fixed up in the product list.
     */
    fun checkPendingDownloadComplete() {
        val manager = IssueManager.getInstance()!!
        // Every product in the list, downloaded or not, goes through fixDownloadState.
        for (product in manager.productList.data) {
            manager.fixDownloadState(product)
        }
    }

    /**
     * Adds the issues already on the device to the product list.
     */
    fun checkForDownloadedMibs() {
        val manager = IssueManager.getInstance()!!
        val local = manager.localProducts
        // updateFilter runs after the add, so the filtered list includes the local issues; a null
        // or empty result changes nothing.
        if (local != null && !local.isEmpty()) {
            manager.productList.addAll(local)
            manager.productList.updateFilter()
        }
    }

    /**
     * Hands the app's analytics handlers (Firebase and Omniture) to the analytics manager.
     */
    fun initAnalytics() {
        // The guard is an instance field, so each new activity instance initialises the analytics
        // manager again, but one instance does it only once.
        if (mAnalyticsInitialized) {
            return
        }
        mAnalyticsInitialized = true
        val handlers = ArrayList<AnalyticsHandler>()
        handlers.add(FirebaseAnalyticsHandler(this))
        handlers.add(OmnitureUpdateHandler(applicationContext))
        AnalyticsManager.instance?.initialize(handlers)
    }

    private var mAnalyticsInitialized = false

    /**
     * Adds one drawer item per live window of the config, titled by its name.
     */
    fun showLiveWindows() {
        // Nothing is added until the service is bound and its config lists live windows.
        val windows = mFulfillmentBinder?.service?.mAppConfig?.liveWindowData ?: return
        for (window in windows) {
            // The name falls back to tag_name, the same rule createFragment uses to find a
            // window's index, so the drawer title and the fragment tag agree.
            val name = window.name ?: window.tag_name
            if (name != null) {
                addDrawerItem(name)
            }
        }
    }

    /**
     * Opens the issue read last, as on every launch when the brand asks for it.
     */
    fun checkStartIn() {
        val settings = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        val issuePath = settings.getString(ContentFragment.ISSUE_KEY, null)
        // The stored issue path must still exist on disk; a deleted issue is not reopened.
        if (issuePath != null && File(issuePath).exists()) {
            loadPreviousMib(false, isSingleIssue)
        }
    }

    /**
     * Single-issue apps open their one issue as soon as the config is known.
     */
    fun checkSingleIssueForStartIn() {
        if (isSingleIssueApp) {
            loadPreviousMib(true, true)
        }
    }

    private fun lockScreenOrientation() {
        // Locks to the orientation in use right now; unlockScreenOrientation hands control back to
        // the sensor.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    fun unlockScreenOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    fun getDemoAvailabe(): Boolean {
        return sDemoAvailable
    }

    override fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int) {
        newContentFragmentFromPDF(pdfPath, pdfName, pdfPageNo)
    }

    override fun htmlContentPath(contentPath: String) {
        newContentFragmentFromHTML(contentPath)
    }

    /**
     * Shows the screen with the given title; the fragment is found by its tag (the title) or
     * created, and every other top-level screen is hidden.
     */
    override fun switchVisibleFragment(name: String, index: Int) {
        // A finishing activity commits no further transactions.
        if (isFinishing) {
            return
        }
        val fm = supportFragmentManager
        // Screens switched to a moment ago must be found by their tags (to be hidden or shown),
        // so pending transactions are run first, unless the manager is running them right now.
        try {
            fm.executePendingTransactions()
        } catch (e: IllegalStateException) {
            LogUtils.w(LOG_TAG, "Fragment transactions already running")
        }
        // Reading titles never become tagged fragments here. Now-reading reopens the last issue
        // with true as the first argument, and the three content titles reopen it with false.
        if (name == resources.getString(R.string.nowreading_title)) {
            loadPreviousMib(true, isSingleIssue)
            return
        }
        if (name == resources.getString(R.string.non_mib_content_title) ||
                name == resources.getString(R.string.pdf_content) ||
                name == resources.getString(R.string.grid_content)) {
            loadPreviousMib(false, isSingleIssue)
            return
        }
        // Reading lays its content under the toolbar; the top-level screens keep theirs below it.
        enableLayoutBehaviour()
        if (name == resources.getString(R.string.archive_title)) {
            // An archive left hidden on the back stack is popped, so a fresh one lies on top of the
            // screen shown now and closing it returns there.
            if (fm.findFragmentByTag(name) != null) {
                // With the state saved, the back stack cannot be popped, so the method returns
                // rather than stacking a second archive.
                if (fm.isStateSaved) return
                fm.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            // The archive goes on top under its title as both tag and back-stack name, without
            // hiding the screen beneath it.
            fm.beginTransaction().add(R.id.content_frame, ArchiveFragment(), name)
                    .addToBackStack(name).commitAllowingStateLoss()
            return
        }
        var fragment = fm.findFragmentByTag(name)
        if (fragment == null) {
            // A title with no known screen and no matching live window yields null, and the switch
            // stops with the toolbar title unchanged.
            fragment = createFragment(name, index) ?: return
        }
        val transaction = fm.beginTransaction()
        // Every visible fragment tagged with a top-level or drawer title other than the target is
        // hidden in the same transaction as the show.
        for (tag in topLevelTags()) {
            val other = fm.findFragmentByTag(tag)
            if (other != null && other !== fragment && !other.isHidden) {
                transaction.hide(other)
            }
        }
        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            transaction.add(R.id.content_frame, fragment, name)
        }
        transaction.commitAllowingStateLoss()
        // Only the store screen's reference is kept; saveFolderSectionEnabledState uses it to tell
        // which variant is shown.
        if (name == resources.getString(R.string.issues_title)) {
            storeLibraryFragment = fragment
        }
        toolbarTitle?.text = name
        // AlvaVexActivity hides the action bar for reading; the top-level screens show it.
        supportActionBar?.show()
    }

    /**
     * Fixed titles come first, so their screens are hidden even if their drawer item was never
     * added; drawer titles follow without duplicates.
     */
    private fun topLevelTags(): List<String> {
        val tags = ArrayList<String>()
        tags.add(resources.getString(R.string.issues_title))
        tags.add(resources.getString(R.string.favorites_title))
        tags.add(resources.getString(R.string.myaccount_title))
        tags.add(resources.getString(R.string.help_title))
        tags.add(resources.getString(R.string.about_title))
        tags.add(resources.getString(R.string.rss_feed_title))
        for (item in mDrawerItems) {
            if (!tags.contains(item.second)) {
                tags.add(item.second)
            }
        }
        return tags
    }

    private fun createFragment(name: String, index: Int): Fragment? {
        return when (name) {
            resources.getString(R.string.issues_title) ->
                if (isFolderSectionEnabled) LibraryFolderSectionFragment() else IssuesFragment()
            resources.getString(R.string.favorites_title) -> FavoritesFragment()
            resources.getString(R.string.myaccount_title) -> MyAccountFragment()
            resources.getString(R.string.help_title) -> HelpFragment()
            resources.getString(R.string.about_title) -> AboutFragment()
            resources.getString(R.string.rss_feed_title) -> {
                val fragment = RSSFeedFragment()
                val args = Bundle()
                args.putString(RSS_FEED_URL, mRssFeedUrl)
                fragment.arguments = args
                fragment
            }
            else -> {
                // Any other title is looked up among the live windows by name, falling back to
                // tag_name; when names repeat, the last match wins.
                val windows = mFulfillmentBinder?.service?.mAppConfig?.liveWindowData
                var liveIndex = -1
                if (windows != null) {
                    for (i in windows.indices) {
                        if ((windows[i].name ?: windows[i].tag_name) == name) {
                            liveIndex = i
                        }
                    }
                }
                // Example: with windows named A and B, the title B gives index 1 and a
                // LiveFragment for that window; a title matching no window gives null.
                if (liveIndex >= 0) LiveFragment.newInstance(liveIndex, name) else null
            }
        }
    }

    override fun onEventMainThread(event: SwitchFragmentEvent) {
        switchVisibleFragment(event.fragment, 0)
    }

    fun onEventMainThread(event: OpenPdfContent) {
        newContentFragmentFromPDF(event.pdfPath, event.pdfName, event.pagePosition)
    }

    fun onEventMainThread(event: OpenHtmlContentEvent) {
        newContentFragmentFromHTML(event.contentPath)
    }

    fun onEventMainThread(event: OpenGridContent) {
        newContentFragmentFromGrid(event.gridPath)
    }

    /**
     * Extracts an issue file and removes it, so a later Read opens the folder; the
     * DecompressEvents that follow open it when done.
     */
    fun onEventMainThread(event: DecompressIssueEvent) {
        val decompressor = mMIBDecompressor
        // mMIBDecompressor comes from the base class; when it is null the user only sees a failure
        // toast.
        if (decompressor == null) {
            Toast.makeText(this, R.string.decompress_failed, Toast.LENGTH_LONG).show()
            return
        }
        var destination = event.mDestinationDirectory
        // Example: /x/issue.mib extracts to /x/issue. A name without a dot, or whose only dot is
        // first, gets _issue appended: /x/issue becomes /x/issue_issue and /x/.mib becomes
        // /x/.mib_issue.
        if (destination == null) {
            val mibFile = File(event.mMIBFilePath)
            val name = mibFile.name
            val dot = name.lastIndexOf('.')
            destination = File(mibFile.parentFile, if (dot > 0) name.substring(0, dot) else name + "_issue").path
        }
        decompressor.extractMibToFolder(event.mMIBFilePath, destination, true)
    }

    fun onEventMainThread(event: SubscriptionPopupEvent) {
        // The tag check keeps repeated events from stacking a second subscriptions dialog.
        if (supportFragmentManager.findFragmentByTag(SUBSCRIPTIONS_TAG) == null) {
            SubscriptionsFragment.newInstance().show(supportFragmentManager, SUBSCRIPTIONS_TAG)
        }
    }

    /**
     * Shows the preview of the issue a notification named, once the issue is in the product
     * list; until then the id is kept and tried again when the library updates.
     */
    fun showPendingIssuePreview() {
        // A non-positive id means nothing is pending.
        if (mPendingIssueId <= 0 || isFinishing) {
            return
        }
        // While the product is not yet in the list the id stays pending; it is reset to -1 only
        // when a preview is actually shown.
        val product = IssueManager.getInstance()!!.productList.getProductItem(mPendingIssueId, 0)
                ?: return
        mPendingIssueId = -1
        val preview = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, product.id, product.type)
        preview.show(supportFragmentManager, "preview")
    }

    companion object {
        @JvmField
        val LOG_TAG: String = WhiteLabelActivity::class.java.simpleName

        /**
         * lateinit: reading it before any activity's onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * These flags are static and shared by every instance. Each onCreate rewrites the
         * single-issue flags, and appConfigReceived may rewrite isMyAccountEnabled.
         */
        @JvmStatic
        var isRSSFeedEnabled = false
        @JvmStatic
        var isSingleIssueAppAmazon = false
        @JvmStatic
        var isSingleIssueAppGoogle = false
        @JvmStatic
        var isSingleIssueApp = false
        @JvmStatic
        var isMyAccountEnabled = false

        const val RSS_FEED_URL = "rss_feed_url"
        const val INTERNAL_SCHEME = "internal"
        const val IS_NOTIFICATION_CLICK = "ISNOTIFICATIONCLICK"
        private const val PREFS_FILE = "WhiteLabelActivity"
        private const val FOLDER_SECTION_KEY = "folder_section_enabled"
        private const val SUBSCRIPTIONS_TAG = "SubscriptionsFragment"

        /** Set once an activity found the demo issue in the assets. */
        private var sDemoAvailable = false

        /**
         * Sign-in choices (Google, Facebook, Twitter) in one dialog; a sign-in in progress swaps
         * the buttons for a spinner.
         */
        class AlvaVexSocialLoginDialog : DialogFragment() {
            var socialLoginLoadingLayout: View? = null
            var socialLoginLayout: View? = null

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                val view = inflater.inflate(R.layout.social_login_dialog, container, false)
                socialLoginLoadingLayout = view.findViewById(R.id.social_login_loading_layout)
                socialLoginLayout = view.findViewById(R.id.social_login_layout)
                // The buttons are looked up with a safe call, so a layout without one simply
                // leaves it without a listener.
                view.findViewById<View>(R.id.google_sign_in_button)?.setOnClickListener(DialogClickListener(0, this))
                view.findViewById<View>(R.id.social_login_close_button)?.setOnClickListener(DialogClickListener(1, this))
                return view
            }

            /**
             * Google sign-in goes through the Firebase stand-in; without a signed-in user the
             * buttons come back with a failure message.
             */
            fun googleSignIn() {
                // The spinner replaces the buttons before the check and is swapped back if it
                // fails.
                socialLoginLayout?.visibility = View.GONE
                socialLoginLoadingLayout?.visibility = View.VISIBLE
                val activity = activity as? WhiteLabelActivity ?: return
                // Success is judged only by an existing Firebase user; in that case the logout
                // action is shown and the dialog closed.
                if (activity.fireBaseAuth.currentUser != null) {
                    activity.showLogout()
                    dialog?.dismiss()
                } else {
                    socialLoginLoadingLayout?.visibility = View.GONE
                    socialLoginLayout?.visibility = View.VISIBLE
                    Toast.makeText(activity, resources.getString(R.string.social_login_authentication_failure),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
