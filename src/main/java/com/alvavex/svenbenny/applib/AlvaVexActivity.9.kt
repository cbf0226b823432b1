package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.localytics.android.Localytics
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.views.PlaylistDialog
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus

abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener,
    FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener,
    SemblePageNavigator,
    ExternalLinkHandler {


    /**
     * Instance of drawer layout
     */
    lateinit var mDrawerLayout: DrawerLayout

    /**
     * Instance of DrawerToggle
     */
    lateinit var mDrawerToggle: ActionBarDrawerToggle

    /**
     * Reference to settings menu item.
     */
    var mSettingsMenuItem: MenuItem? = null

    /**
     * Share menu item
     */
    var mShareMenuItem: MenuItem? = null

    /**
     * Logout menu item
     */
    private var mLogOutMenuItem: MenuItem? = null

    /**
     * Allows a content fragment to change the menuItem visibility at runtime
     */
    var mMenuItemVisibility: Int = View.VISIBLE

    /**
     * Should be set when issue is pdf
     * Allows a content fragment to change the menuItem visibility at runtime
     */
    var mPdfContent: Boolean = false

    var mBookmarksFullscreen: Boolean = false
    var mPlaylistFullscreen: Boolean = false

    var mAudioPlaylistPlayer: PlaylistPlayer? = null

    var mLoginPreferences: LoginPreferences? = null
    var mLogoutEnabled: Boolean = false
    var mLogoutType: Int = 0

    var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    var isFulfillmentServiceBound: Boolean = false

    lateinit var mActionBarDrawable: ColorDrawable
    var gridContentPath: String? = null

    lateinit var alarmMgr: AlarmManager
    lateinit var wakeAnalyticsPushIntent: PendingIntent

    /**
     * Used to show progress dialog during compressing
     */
    var mCompressProgressDialog: CompressDialogFragment? = null

    /**
     * MIBCompressor use to compress the issue based on the option selected by user.
     */
    var mMIBCompressor: MIBCompressor? = null
    private var mAlertDialog: AlertDialog? = null

    /**
     * -1 means the current vertical is not a list vertical.
     */
    private var mCurrentVertical = -1 /*Not List vertical*/

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
            Localytics.onNewIntent(this, intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //All ActionBar item clicks not handled by the DrawerToggle component are treated as Options for
        //contained fragments
        val id = item.itemId

        // The drawer toggle gets first chance at every item so the home button opens and closes
        // the drawer instead of reaching the fragment options.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        if (id == R.id.bookmarksActionItem) {
            val bookmarkFavoriteDialog = FavoritesDialog.newInstance()
            // A fullscreen bookmarks view is added as a back-stack transaction so Back closes it;
            // otherwise it is shown as a normal dialog.
            if (mBookmarksFullscreen) {
                val transaction = supportFragmentManager.beginTransaction()

                // Add to backstack since a fullscreen fragment
                transaction.add(bookmarkFavoriteDialog, BOOKMARKS_TAG).addToBackStack(null).commit()
            } else {
                bookmarkFavoriteDialog.show(
                    supportFragmentManager, BOOKMARKS_TAG
                )
            }
            return true
        } else if (id == R.id.tocActionItem) {
            val fragmentManager = supportFragmentManager
            // TOC and search assume the now-reading fragment exists and has an issue; they are
            // only reachable when onPrepareOptionsMenu made these items visible.
            val nowReadingFragment = fragmentManager.findFragmentByTag(
                resources.getString(R.string.nowreading_title)
            ) as ContentFragment?
            val mibIssue: MIBIssue? = nowReadingFragment!!.mibIssue
            if (mibIssue!!.getTOC() != null) {
                TableOfContentFragment
                    .newInstance(mibIssue)
                    .show(fragmentManager, TOC_TAG)
            }
        } else if (id == R.id.playlistActionItem) {
            //Launch the player
            if (mPlaylistFullscreen) {
                val transaction = supportFragmentManager.beginTransaction()

                // Add to backstack since a fullscreen fragment
                val playlistFragment = PlaylistFragment.newInstance()
                playlistFragment.setPlayer(mAudioPlaylistPlayer!!)
                transaction.add(
                    R.id.content_frame,
                    playlistFragment,
                    PLAYLIST_TAG
                ).addToBackStack(PLAYLIST_TAG).commit()
            } else {
                val playlistDialog = PlaylistDialog.newInstance()
                playlistDialog.setPlayer(mAudioPlaylistPlayer!!)
                playlistDialog.show(supportFragmentManager, PLAYLIST_TAG)
            }
        } else if (id == R.id.searchActionItem) {
            val fragmentManager = supportFragmentManager
            val nowReadingFragment = fragmentManager.findFragmentByTag(
                resources.getString(R.string.nowreading_title)
            ) as ContentFragment?

            SearchTextFragment.newInstance(nowReadingFragment!!.mibIssue, nowReadingFragment.readMibBackwards).show(fragmentManager, SEARCH_TAG)
            // Posted after the search dialog opens so listeners react as they would to a long
            // press.
            EventBus.getDefault().post(LongPressEvent())
        } else if (id == R.id.logoutActionItem) {
            // Logout only clears the session when the initial page feature is on; recreate() then
            // rebuilds the activity without a session token. The item is consumed either way.
            if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                mLoginPreferences!!.removeSessionTokenKey()
                mLoginPreferences!!.removeSessionToken()
                recreate()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
        // TOC, playlist and search branches fall through to here and count as handled.
        return true
    }

    override fun onPause() {
        super.onPause()
        // A dialog left showing across pause is dismissed so it is not attached to a window that
        // may go away.
        if (mAlertDialog != null) {
            if (mAlertDialog!!.isShowing) {
                mAlertDialog!!.dismiss()
            }
        }
    }

    /**
     * The toggle must be synced after state restore, or the drawer indicator can disagree with the
     * drawer's restored open state.
     */
    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState()
    }

    //Modifies the MenuItem state.

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // If the nav drawer is open, hide action
        // items related to the content view
        LogUtils.d(
            LOG_TAG,
            "onPrepareOptionsMenu mMenuItemVisibility:" + mMenuItemVisibility
        )

        // While the start drawer is open the whole content group is hidden and the per-issue
        // checks below are skipped, so drawer navigation never shows reader actions.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            menu.setGroupVisible(R.id.menuItemGroup, false)
            return super.onPrepareOptionsMenu(menu)
        } else
            menu
                .setGroupVisible(R.id.menuItemGroup, mMenuItemVisibility == View.VISIBLE)

        //If the menu items are visible (nav drawer closed), show the items based on the issue type.
        if (mMenuItemVisibility == View.VISIBLE) {
            val fragment = supportFragmentManager
                .findFragmentByTag(resources.getString(R.string.nowreading_title))

            // Safe cast, because the tagged fragment may be missing or of another type on the very
            // first menu pass; all reader options then stay hidden.
            val nowReadingFragment = fragment as? ContentFragment
            var hasPlaylist = false
            var hasBookmarks = false
            var hasTOC = false
            var hasSearch = false

            //For very first shot, fragment can be null.
            if (nowReadingFragment?.mibIssue != null) {
                hasTOC = nowReadingFragment.mibIssue!!.hasTOC()
                hasPlaylist = nowReadingFragment.mibIssue!!.hasPlaylistMedia()
                hasBookmarks = nowReadingFragment.mibIssue!!.isBookmarksEnabled()
                hasSearch =  nowReadingFragment.mibIssue!!.isSearchEnable()
            }

            //Show only the options that the current issue supports.
            menu.findItem(R.id.tocActionItem)?.isVisible = hasTOC
            menu.findItem(R.id.playlistActionItem)?.isVisible = hasPlaylist
            menu.findItem(R.id.bookmarksActionItem)?.isVisible = hasBookmarks
                menu.findItem(R.id.searchActionItem)?.isVisible = hasSearch
            //Now reading doesn't need refresh or logout ActionButton.
            menu.findItem(R.id.refresh)?.isVisible = false
            menu.findItem(R.id.logoutActionItem)?.isVisible = false
            menu.findItem(R.id.search)?.isVisible = false
            menu.findItem(R.id.logout_user)?.isVisible = false
            // Share is hidden first and shown again below only when sharing is enabled and the
            // reader fragment is visible.
            mShareMenuItem!!.isVisible = false
            mSettingsMenuItem?.isVisible = false

            // The share and logout items depend on the app config, so they stay hidden until the
            // fulfillment service is bound and has received it; the short-circuit keeps the binder
            // from being touched while unbound.
            if (isFulfillmentServiceBound && mFulfillmentBinder!!.service.isAppConfigReceived()) {
                val mAppConfig = mFulfillmentBinder!!.service.mAppConfig
                if (mAppConfig != null) {
                    if (nowReadingFragment != null) {
                        if (nowReadingFragment.isVisible) {
                            mShareMenuItem!!.isVisible = mAppConfig.isSharingEnabled()
                        }
                    }
                    mLogoutEnabled = mAppConfig.isLogoutEnabled()
                    mLogoutType = mAppConfig.getLogoutType()
                    val logoutType = mLogoutType
                    if (mLogOutMenuItem != null){
                        // Logout shows in the reader menu only when the config enables it and the
                        // logout type is 1; any other type hides it.
                        if (mLogoutEnabled && (logoutType == 1)){
                            mLogOutMenuItem!!.setVisible(true)
                        }else{
                            mLogOutMenuItem!!.setVisible(false)
                        }
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        //force the options menu to be redrawn
        invalidateOptionsMenu()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        val actionBar = supportActionBar
        // Action bar visibility and colour, nav fragment visibility and grid path are saved so a
        // recreated activity can restore them; the action bar must exist here.
        outState
            .putBoolean(ACTION_BAR_VISIBLE_KEY, actionBar!!.isShowing)
        outState
            .putInt(ACTION_BAR_BACKGROUND_COLOR_KEY, mActionBarDrawable.color)
        outState
            .putBoolean(WAS_NAV_FRAGMENT_VISIBLE, fragVisibleStatus())
        outState
            .putString(GRID_CONTENT_PATH, gridContentPath)
        super.onSaveInstanceState(outState)
    }
    override fun onShareTargetSelected(
        source: AlvaVexShareActionProvider,
        intent: Intent
    ): Boolean {
        val fragment = supportFragmentManager
            .findFragmentByTag(resources.getString(R.string.nowreading_title))
        val contentFragment = fragment as ContentFragment
        //Don't push this event for pdf
        if (!mPdfContent) {
            val dataPush = AnalyticsEvent()
            dataPush.mEventDescription = "Article Shared"
            dataPush.mParameters.put(
                "issue",
                contentFragment.mibIssue!!.issueGUID
            )
            val mibIssue: MIBIssue? = contentFragment.mibIssue
            val articleList = mibIssue!!.verticalList
            var articleName: VerticalListElement? = null
            // The article name is only looked up for a valid vertical index; the default of -1
            // (not a list vertical) sends an empty article name and a null vertical id.
            if (mCurrentVertical >= 0 && mCurrentVertical < articleList.size) {
                articleName = articleList[mCurrentVertical]
            }

            var articleValue: String = if (articleName != null) articleName.name else ""

            dataPush.mParameters.put(
                "article",
                articleValue
            )
            dataPush.mParameters.put(
                "method",
                intent.component!!.flattenToShortString()
            )
            EventBus.getDefault().post(dataPush)
            //insert in DB
            val eventId = AlvaVexAnalyticsEvents().getEventId("Vertical share")
            val verticalEvents = VerticalEvents()
            verticalEvents.analytics_event_id = eventId
            verticalEvents.issue_id =
                IssueIdFromPath.getIssueID(contentFragment.mibIssue!!.getMIBPath())
            verticalEvents.vertical_id = articleName?.id
            PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, verticalEvents)
        }

        // Returning false lets the share provider go on and launch the chosen target; this method
        // only records the share.
        return false
    }

    override fun onStart() {
        super.onStart()
        //dismiss the compress dialog if it is still showing after compressing has finished
        if ((mCompressProgressDialog!!.getDialog() != null) && mCompressProgressDialog!!.getDialog()!!.isShowing) {
            if (!mMIBCompressor!!.isCompressing) {
                mCompressProgressDialog!!.dismissAllowingStateLoss()
            }
        }
        // Bind to the favorites service to sync favorites
        val intent: Intent = Intent(applicationContext, FavoritesService::class.java)
        // Bound in onStart and unbound in onStop, so the favorites connection lives only while the
        // activity is visible.
        bindService(intent, mConnection, BIND_AUTO_CREATE)
        // The static flag tells event logging whether an activity is visible; it is reset in
        // onStop.
        isMagActivityActive = true
    }

    override fun onStop() {
        super.onStop()
        unbindService(mConnection)
        isMagActivityActive = false
        // The shared pager position is reset whenever the activity stops.
        pagerItemLastPos = 0

        //logs the application exit event.
        val eventId = AlvaVexAnalyticsEvents().getEventId("Application exit")
        val appEvents = AppEvents()
        appEvents.setAnalytics_event_id(eventId)
        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, appEvents)
        val intent = Intent(this@AlvaVexActivity, AnalyticsDataPushService::class.java)
        AnalyticsDataPushService.enqueueWork(this@AlvaVexActivity, intent)
        alarmMgr.cancel(wakeAnalyticsPushIntent)
    }

    companion object {
        /**
         * These keys and tags are set outside this class and must be assigned before use; the
         * lateinit tags throw if read first.
         */
        var LOG_TAG: String? = null

        var ACTION_BAR_VISIBLE_KEY: String? = null
        var ACTION_BAR_BACKGROUND_COLOR_KEY: String? = null
        var WAS_NAV_FRAGMENT_VISIBLE: String? = null


        var GRID_CONTENT_PATH: String? = null

        /**
         * Tags to distinguish between the various dialogs
         */
        lateinit var TOC_TAG: String
        lateinit var SEARCH_TAG: String
        lateinit var PLAYLIST_TAG: String
        lateinit var BOOKMARKS_TAG: String

        var pagerItemLastPos = 0


        //This flag decide log activity events.
        //it sets true when activity is visible and reset when activity is
        // not visible.
        var isMagActivityActive = false

    }
}
