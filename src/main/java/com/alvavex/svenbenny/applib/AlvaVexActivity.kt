/*
 * Hosts the reader shell: a toolbar, a navigation drawer and one content frame that holds
 * fragments for MIB issues (issue.xml), unpacked HTML (index.html), PDF folders (a file named 0)
 * and page grids (grid.json). The last opened issue and its user role come from ContentFragment's
 * preferences, and EventBus events reach the onEvent handlers, which open content, toggle scrubber
 * and chrome, rebuild the share intent or show dialogs. Opening content removes the old fragment
 * and its tracked vertical fragments, deletes cached screenshots, pops the back stack to that
 * fragment's tag, then adds the replacement under it. Subclasses supply fragment switching and the
 * HTML and PDF hooks.
 */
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
import android.view.Gravity
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import android.widget.Toast
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import android.content.BroadcastReceiver
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.FileProvider
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyZone
import com.admarvel.android.ads.AdMarvelAd
import com.admarvel.android.ads.AdMarvelUtils
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.util.HashMap
import android.text.TextUtils
import androidx.appcompat.app.ActionBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Collections
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import android.content.DialogInterface
import androidx.core.view.GravityCompat
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.svenbenny.applib.services.FavoritesService
import java.io.FileNotFoundException
import java.io.FileReader
import rx.Observable
import android.content.res.Configuration
import android.os.Handler
import androidx.fragment.app.FragmentManager
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment
import android.os.SystemClock
import android.view.Menu
import android.view.WindowManager
import androidx.core.view.MenuItemCompat
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.gcm.GcmManager
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import android.os.Message
import android.os.RemoteException
import android.view.KeyEvent
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.views.PlaylistDialog
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.widget.ImageView
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.pkmmte.pkrss.Article
import android.graphics.Canvas
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import org.xml.sax.SAXException
import android.app.Dialog
import android.content.IntentFilter
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.events.UpdateShareEvent
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.model.LogOutEvent

/**
 * Registered with the default EventBus in onCreate and unregistered in onDestroy, so every public
 * onEvent and onEventMainThread method below receives bus events for that span. The abstract
 * switchVisibleFragment is the single way the shown code changes screens; it takes a fragment tag,
 * which is a string resource title, and an index.
 */
@Suppress("LocalVariableName", "UNCHECKED_CAST")
abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener,
                                 FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener,
                                 SemblePageNavigator, ExternalLinkHandler {
    var mToolbar: Toolbar? = null
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mDrawerToggle: ActionBarDrawerToggle
    lateinit var mDrawerList: ListView
    var mHeaderView: View? = null
    var mDrawerListAdapter: DrawerListAdapter? = null
    /**
     * Holds the consent dialog while it exists. onPause and onDestroy dismiss it if it is showing,
     * which also runs its dismiss listener and ends a pending consent request.
     */
    internal var mAlertDialog: AlertDialog? = null
    var mLogOutMenuItem: MenuItem? = null
    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built. While it is null,
     * UpdateShareEvent does nothing.
     */
    @JvmField var mShareActionProvider: AlvaVexShareActionProvider? = null
    /**
     * A View visibility constant taken from ToggleMenuItemVisibilityEvent. onPrepareOptionsMenu
     * shows the item group only for View.VISIBLE, and the start value 0 equals View.VISIBLE, so
     * the group is visible until an event says otherwise.
     */
    @JvmField var mMenuItemVisibility: Int = 0
    /**
     * Content URIs for the share intent's EXTRA_STREAM. Each share update starts a new list, so
     * URIs from an earlier page are not carried over.
     */
    var mUris: ArrayList<Uri>? = null
    /**
     * Local files behind mUris when a vertical has a custom sharing file; the screenshot is added
     * after it when one exists.
     */
    var mFiles: ArrayList<File>? = null
    /**
     * Created in onCreate. The drawer and loadPreviousMib read the OAuth role from it, and the
     * logout menu item clears its session token.
     */
    @JvmField var mLoginPreferences: LoginPreferences? = null
    protected var mAdMarvelActivity: AdMarvelActivity? = null
    /**
     * Kept in a retained fragment, so one compressor survives configuration changes. onDestroy
     * cancels it only when the activity is really finishing.
     */
    var mMIBCompressor: MIBCompressor? = null
    /**
     * Kept in a retained fragment like the compressor. A retained instance that reports it is shut
     * down is replaced in onCreate.
     */
    var mMIBDecompressor: MIBDecompressor? = null
    /**
     * After onCreate this is the dialog found under COMPRESS_PROGRESS_TAG or a new instance, so it
     * is not null. onStart and the CompressEvent handler dereference it with !!.
     */
    @JvmField var mCompressProgressDialog: CompressDialogFragment? = null
    /**
     * Null until the favorites service connects. The favorite add and remove calls use it with !!,
     * so they need the binding from onStart to be in place.
     */
    @JvmField var mFavoritesService: Messenger? = null
    /**
     * Non-null only while a consent popup is pending. Repeated calls return the same subject
     * instead of opening more dialogs.
     */
    protected var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null
    // A delayed grid load that came due while the state was saved; onResume runs it.
    private var mPendingGridLoad: Runnable? = null
    /**
     * Set when the saved state shows that a navigation screen was visible. loadPreviousMib then
     * turns the toolbar back button off instead of on.
     */
    @JvmField var disableBackButton: Boolean = false
    /**
     * Index into the current issue's vertical list, taken from VerticalSelectedEvent; -1 means
     * nothing is selected. The share and exit-event code checks 0..size-1 before it indexes the
     * list.
     */
    @JvmField var mCurrentVertical: Int = -1
    /**
     * Mirrors the favorites service connection. The connection callbacks set it together with
     * mFavoritesService.
     */
    internal var mBound: Boolean = false
    /**
     * Guards registration of the connectivity receiver, which can be unregistered from three
     * places: its own onReceive, onDestroy and, indirectly, a second NetworkConnectivityEvent. The
     * flag stops a double register or unregister.
     */
    @JvmField var mNetworkReceiverRegistered: Boolean = false
    /**
     * Retained across configuration changes in onCreate. The back key destroys it and sets it to
     * null on exit, or stops it when returning to the issues screen.
     */
    @JvmField var mAudioPlaylistPlayer: PlaylistPlayer? = null
    /**
     * From resources: true adds the playlist as a back-stack fragment in the content frame, false
     * shows it as a dialog.
     */
    var mPlaylistFullscreen: Boolean = false
    /**
     * From resources: true adds the bookmarks dialog fragment to the back stack, false shows it as
     * a plain dialog.
     */
    @JvmField var mBookmarksFullscreen: Boolean = false
    /**
     * Weak references to attached VerticalFragment instances, filled in onAttachFragment. The
     * content loaders remove each fragment that is still alive and clear the list before adding
     * new content.
     */
    @JvmField var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null
    /**
     * Logout type from the app config. Only type 1, together with the logout-enabled flag, makes
     * the logout item visible.
     */
    var mLogoutType: Int = 0
    /**
     * Set in onCreate and cleared by checkRateReviewPop, so the app launch is counted at most once
     * per created activity.
     */
    var oncreateCalled = false
    var isArchiveFragment = false
    /**
     * True when only one issue is read. It changes the back-key path and keeps
     * enableActionBackButton from switching to the issues back mode.
     */
    @JvmField var isSingleIssue = false
    // Stores the fulfillment binder once the service connects
    // Binds the fulfillment service: stores the binder and the bound flag, and once the app
    // config arrives sets up the interstitial ads (ad flags, ids and frequency).
    val mFulfillmentServiceConnection: ServiceConnection = FulfillmentServiceConnection(this)
    /**
     * Checked before onDestroy unbinds the fulfillment service and before onPrepareOptionsMenu
     * reads the app config through mFulfillmentBinder.
     */
    var isFulfillmentServiceBound: Boolean = false
    var mLogoutEnabled: Boolean = false
    var mAdMarvelEnabled = false
    var mAdColonyEnabled = false
    /**
     * Once a LoadNewMIBEvent sets this to true, later events with false leave it true, because the
     * handler only copies a true value.
     */
    var mReadMibBackwards:Boolean = false
    /**
     * Decides what the toolbar navigation click does: when true it returns to the issues screen;
     * when false it opens or closes the drawer.
     */
    var isToolbarBackButtonVisible = false
    /**
     * Set when the fulfillment service connects. The share text and the options menu read the app
     * config through it.
     */
    var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * The "FontDirectory" preferences file. startPage stores FirstpageContentDirectory here, and
     * loadGridContent clears the whole file before each new grid.
     */
    protected var gridSharedPreferences: SharedPreferences? = null
    /**
     * The grid page fragment chosen by the latest startPage call; it is null after a PDF page,
     * which goes to an external viewer.
     */
    internal var gridContentFragment: Fragment? = null
    lateinit var pullToRefreshView: SwipeRefreshLayout
    var toolbarTitle: TextView? = null
    /**
     * One drawable shared by the toolbar and the drawer toggle. Changing its color recolors both,
     * and its color is saved and restored with the instance state.
     */
    lateinit var mActionBarDrawable: ColorDrawable
    @JvmField var mShareIntent: Intent? = null
    var mShareMenuItem: MenuItem? = null
    var mSettingsMenuItem: MenuItem? = null
    /**
     * Created in onCreate. The chrome toggles and window focus changes keep it in step with the
     * action bar.
     */
    @JvmField var mSystemUiHider: SystemUiHider? = null
    /**
     * Points at the analytics push service. Because onCreate and onStop build it from the same
     * intent and request code, onStop's cancel matches the alarm set in onCreate.
     */
    lateinit var wakeAnalyticsPushIntent: PendingIntent
    lateinit var alarmMgr: AlarmManager
    protected var mAppVersion: String = "1.0"
    /**
     * Root folder of grid content, holding grid.json and one folder per page id. It is saved in
     * the instance state and read by every page lookup.
     */
    var gridContentPath: String? = null
    /**
     * True while the current page comes from PDF content, as reported by VerticalSelectedEvent. It
     * sends share updates to the PDF path and keeps share analytics from being recorded.
     */
    @JvmField var mPdfContent = false
    /**
     * The deserializers let grid.json and page.json map their blocks, dates, rects and tags into
     * the semblekit model; getPage and loadGridContent both parse with this instance.
     */
    protected val mGson = GsonBuilder()
            .registerTypeAdapter(Block::class.java, BlockDeserializer())
            .registerTypeAdapter(Date::class.java, DateTypeAdapter())
            .registerTypeAdapter(Rect::class.java, RectDeserializer())
            .registerTypeAdapter(Tags::class.java, TagsDeserializer())
            .create()

    /* The click listner for ListView in the navigation drawer */
    /**
     * Handles a click on an item of the navigation drawer menu.
     * Calls the function switchVisibleFragment with 2 parameters which sets the specific fragment to be opened.
     */
    val mNavigationDrawerClickListener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
        // Position 0 is the list header, so item i of the wrapped adapter sits at position i + 1.
        // With five items, positions 1 to 5 open items and any other position does nothing.
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
            // Every drawer click with an ad network enabled advances the interstitial counter,
            // even when the click then fails to open anything.
            if (mAdColonyEnabled || mAdMarvelEnabled)
                showAdsInterstitialAd()
            // ListView wraps its adapter in HeaderViewListAdapter when headers or footers are
            // added, and this cast expects that wrapping.
            val wParent = parent.adapter as HeaderViewListAdapter
            // Each item is (icon resource, title, index). The title picks the branch and is also
            // the tag passed to switchVisibleFragment with the index.
            val parent = wParent.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            // Checking against the wrapped count keeps getItem(position - 1) inside the item
            // range.
            if (position > 0 && position <= parent.count) {
                val item = parent.getItem(position - 1)
                // The Now Reading item reopens the last issue, whose folder, name, page and role
                // are stored in ContentFragment's preferences file.
                if (item!!.second == resources.getString(R.string.nowreading_title)) {
                    // These settings are read fresh on each click, so they reflect the latest
                    // issue saved by the reader.
                    val settings = baseContext.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                    var contentPath = settings.getString(ContentFragment.ISSUE_KEY, null)
                    // Defaults: the name "Issue" and page 0 when no PDF was read before.
                    val pdfName = settings.getString(ContentFragment.ISSUE_NAME, "Issue")
                    val pdfPageNo = settings.getInt(ContentFragment.VERTICAL_KEY, 0)
                    val userRole = settings.getString(ContentFragment.USER_ROLE, null)
                    // With OAuth on and a known user role, a role gate runs before the issue is
                    // opened. Without a role, the else branch at the bottom opens it without the
                    // gate.
                    if (resources.getBoolean(R.bool.app_enable_oauth)) {
                        if (mLoginPreferences?.oauthUserRole != null) {
                            // Role gate: a National Sales Director may open issues stored for
                            // National Sales Director, Sales Director, IBC or Public; a Sales
                            // Director for Sales Director, IBC or Public; IBC for IBC or Public;
                            // Public for Public only. A null stored role passes. Example: user IBC
                            // and stored role Sales Director match the third branch, so the drawer
                            // reopens with a toast.
                            if (mLoginPreferences?.oauthUserRole == "National Sales Director" && userRole != null && userRole != "National Sales Director" && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else if (mLoginPreferences?.oauthUserRole == "Sales Director" && userRole != null && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else if (mLoginPreferences?.oauthUserRole == "IBC" && userRole != null && userRole != "IBC" && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else if (mLoginPreferences?.oauthUserRole == "Public" && userRole != null && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            }
                            // The unpacked demo issue lives under files/demo, so a stored demo
                            // path counts as no downloaded issue here.
                            if (contentPath != null && contentPath.contains("/files/demo/demo"))
                                contentPath = null
                            val rootPath = contentPath
                            val xmlFile = File("$rootPath${File.separator}issue.xml")

                            // Without a stored issue the drawer stays open and a toast explains
                            // there is nothing to read.
                            if (rootPath == null) {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else {
                                // The content type is found by marker files, checked in this
                                // order: issue.xml (MIB), index.html (HTML), a file named 0 (PDF),
                                // grid.json (grid).
                                val index = File(rootPath, "index.html")
                                val pdf = File(rootPath, "0")
                                val grid = File(rootPath, "grid.json")
                                // MIB content returns here after it resets the clickable-area
                                // trigger state for the Now Reading screen, so the branches below
                                // do not run.
                                if (xmlFile.exists()) {
                                    switchVisibleFragment(item.second, item.third)
                                    mDrawerList.setItemChecked(position, true)
                                    ClickableAreaTriggerActionState.init(applicationContext)
                                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveReadValue(0)
                                    // State 0 marks normal reading, while the help item sets state
                                    // 1.
                                    CheckHelpMibStateSingleton.Instance().setState(0)
                                    return
                                }
                                else if (index.exists()) {
                                    // The subclass hook receives the folder before the switch, so
                                    // the HTML screen can load it when it becomes visible.
                                    htmlContentPath(rootPath)
                                    switchVisibleFragment(resources.getString(R.string.non_mib_content_title), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (pdf.exists()) {
                                    // The PDF hook gets the folder, the stored name and the last
                                    // page before the PDF screen is shown.
                                    pdfContent(rootPath, pdfName, pdfPageNo)
                                    switchVisibleFragment(resources.getString(R.string.pdf_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (grid.exists()) {
                                    // Grid content is found through gridContentPath, which
                                    // getGridContentDirectory reads for every later page lookup.
                                    gridContentPath = rootPath
                                    switchVisibleFragment(resources.getString(R.string.grid_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else {
                                    mDrawerLayout.openDrawer(Gravity.START)
                                    Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                    return
                                }
                            }
                        } else {
                            // The same detection without a role gate, used when OAuth is on but
                            // the user has no role yet.
                            if (contentPath != null && contentPath.contains("/files/demo/demo"))
                                contentPath = null
                            val rootPath = contentPath
                            val xmlFile = File("$rootPath${File.separator}issue.xml")

                            // Here a missing issue only opens the drawer and shows the toast;
                            // nothing follows in this branch, so no return is needed.
                            if (rootPath == null) {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            } else {
                                val index = File(rootPath, "index.html")
                                val pdf = File(rootPath, "0")
                                val grid = File(rootPath, "grid.json")
                                if (xmlFile.exists()) {
                                    switchVisibleFragment(item.second, item.third)
                                    mDrawerList.setItemChecked(position, true)
                                    ClickableAreaTriggerActionState.init(applicationContext)
                                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveReadValue(0)
                                    CheckHelpMibStateSingleton.Instance().setState(0)
                                    return
                                } else if (index.exists()) {
                                    htmlContentPath(rootPath)
                                    switchVisibleFragment(resources.getString(R.string.non_mib_content_title), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (pdf.exists()) {
                                    pdfContent(rootPath, pdfName, pdfPageNo)
                                    switchVisibleFragment(resources.getString(R.string.pdf_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (grid.exists()) {
                                    gridContentPath = rootPath
                                    switchVisibleFragment(resources.getString(R.string.grid_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else {
                                    mDrawerLayout.openDrawer(Gravity.START)
                                    Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                    return
                                }
                            }
                        }
                    } else {
                        // OAuth off: the issue is opened with the same marker-file detection and
                        // no role gate.
                        if (contentPath != null && contentPath.contains("/files/demo/demo"))
                            contentPath = null
                        val rootPath = contentPath
                        val xmlFile = File("$rootPath${File.separator}issue.xml")

                        // Same no-issue handling as above: drawer opened and a toast shown.
                        if (rootPath == null) {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                        } else {
                            val index = File(rootPath, "index.html")
                            val pdf = File(rootPath, "0")
                            val grid = File(rootPath, "grid.json")
                            if (xmlFile.exists()) {
                                switchVisibleFragment(item.second, item.third)
                                mDrawerList.setItemChecked(position, true)
                                ClickableAreaTriggerActionState.init(applicationContext)
                                ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveReadValue(0)
                                CheckHelpMibStateSingleton.Instance().setState(0)
                                return
                            } else if (index.exists()) {
                                htmlContentPath(rootPath)
                                switchVisibleFragment(resources.getString(R.string.non_mib_content_title), item.third)
                                mDrawerList.setItemChecked(position, true)
                            } else if (pdf.exists()) {
                                pdfContent(rootPath, pdfName, pdfPageNo)
                                switchVisibleFragment(resources.getString(R.string.pdf_content), item.third)
                                mDrawerList.setItemChecked(position, true)
                            } else if (grid.exists()) {
                                gridContentPath = rootPath
                                switchVisibleFragment(resources.getString(R.string.grid_content), item.third)
                                mDrawerList.setItemChecked(position, true)
                            } else {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                    }
                } else if (item.second == resources.getString(R.string.help_title)) {
                    switchVisibleFragment(item.second, item.third)
                    mDrawerList.setItemChecked(position, true)
                    ClickableAreaTriggerActionState.init(applicationContext)
                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveReadValue(0)
                    CheckHelpMibStateSingleton.Instance().setState(1)
                    return
                } else {
                    // Any other item switches directly to its screen and clears the trigger state
                    // as the Now Reading item does.
                    switchVisibleFragment(item.second, item.third)
                    mDrawerList.setItemChecked(position, true)
                    ClickableAreaTriggerActionState.init(applicationContext)
                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveReadValue(0)
                    CheckHelpMibStateSingleton.Instance().setState(0)
                    // The title is compared in lower case with "issues"; a match also records a
                    // library view event in the analytics database.
                    if (item.second.lowercase(java.util.Locale.getDefault()) == "issues") {
                        val appEvents = AppEvents()
                        appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu library")
                        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, appEvents)
                    }
                }
            }
        }
    }

    /**
     * Registered by NetworkConnectivityEvent to wait for a connection. It posts the connectivity
     * state on each broadcast and unregisters itself once a connection is present.
     */
    private val mOnNetworkConnectivityChanged = object : BroadcastReceiver() {

        // Both connected and connecting states count as success.
        override fun onReceive(context: Context, intent: Intent) {
            val cm = this@AlvaVexActivity.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            val success = networkInfo != null && networkInfo.isConnectedOrConnecting

            EventBus.getDefault().post(NetworkConnectivityEvent(success))
            // After it unregisters, later connectivity changes are not posted until another
            // NetworkConnectivityEvent registers the receiver again.
            if (success) {
                unregisterReceiver(this)
                mNetworkReceiverRegistered = false
            }
        }
    }

    /**
     * Binding for the favorites service, bound in onStart and unbound in onStop. The Messenger it
     * stores carries the add and remove messages.
     */
    private val mConnection = object : ServiceConnection {

        // The binder is wrapped in a Messenger, so favorites are changed by messages rather than
        // direct calls.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@AlvaVexActivity.mFavoritesService = Messenger(service)
            this@AlvaVexActivity.mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@AlvaVexActivity.mFavoritesService = null
            this@AlvaVexActivity.mBound = false
        }
    }

    /**
     * Deletes the files directly inside the external cache folder, including vertical_N.jpg
     * screenshots from updateShareIntent. Content loaders call it so a new issue does not reuse
     * the old issue's screenshot for the same index. File.delete does not recurse, so non-empty
     * subfolders stay.
     */
    private fun deleteVerticalScreenshots() {
        val sharedFile = this.externalCacheDir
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
    fun initAdColonyInterstitialAd(adColonyAppId: String?, adColonyZoneId: String?) {
        // The ids are required. The listener is kept in the companion so showAdsInterstitialAd can
        // pass it to requestInterstitial later.
        AdColony.configure(this, adColonyAppId!!, adColonyZoneId!!)
        // The listener shows each filled ad at once and, when AdColony has none, asks AdMarvel
        // instead.
        mAdColonyListener = object : AdColonyInterstitialListener() {

            /** AdColony listener expiring interstitial ad listener  */
            override fun onExpiring(ad: AdColonyInterstitial?) {
                // An expiring ad triggers a new request in the same zone, and a filled request is
                // shown at once by onRequestFilled.
                AdColony.requestInterstitial(adColonyZoneId, mAdColonyListener!!)
            }

            /** AdColony listener request filled interstitial ad listener  */
            override fun onRequestFilled(ad: AdColonyInterstitial) {
                // A filled ad is shown as soon as it arrives; nothing keeps it for a later moment.
                ad.show()
            }

            /** AdColony listener request ad not filled listener  */
            override fun onRequestNotFilled(zone: AdColonyZone?) {
                // The fallback needs AdMarvel enabled, both ids set and the interstitial object
                // created by initAdMarvelInterstitialAd.
                if (mAdMarvelEnabled) {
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

    /**
     * Initializes AdMarvel, creates the shared interstitial object in the companion and sets a
     * listener that shows each received ad and finishes the ad activity when the ad closes.
     */
    fun initAdMarvelInterstitialAd() {
        try {
            // If the package lookup fails, mAppVersion keeps its start value "1.0", which is then
            // sent as APP_VERSION.
            mAppVersion = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        AdMarvelUtils.initialize(this, HashMap<AdMarvelUtils.SDKAdNetwork, String>())
        // Stored in the companion, so the AdColony fallback and showAdsInterstitialAd use this
        // same object.
        mAdMarvelInterstitialAds = AdMarvelInterstitialAds(this, 0, 7499117, 0xff00, 0)
        mTargetParams = HashMap()
        mTargetParams!!.put("APP_VERSION", mAppVersion)
        // Only launch, close and receive do work here; the other callbacks are empty.
        mAdMarvelInterstitialAds!!.setListener(object : AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

            // The ad activity is remembered so the close callback can finish it.
            override fun onAdmarvelActivityLaunched(activity: AdMarvelActivity, adMarvelInterstitialAds: AdMarvelInterstitialAds) {
                mAdMarvelActivity = activity
            }

            override fun onCloseInterstitialAd(adMarvelInterstitialAds: AdMarvelInterstitialAds) {
                if (mAdMarvelActivity != null) {
                    mAdMarvelActivity!!.finish()
                }
            }

            // An ad is shown only if the SDK reports it as available.
            override fun onReceiveInterstitialAd(adNetwork: AdMarvelUtils.SDKAdNetwork, adMarvelInterstitialAds: AdMarvelInterstitialAds, adMarvelAd: AdMarvelAd) {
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

    /**
     * Pauses inline video through the bus, so any view subscribed to InlineVideoEvent can stop
     * playback when the user leaves content.
     */
    private fun pauseInlineVideo() {
        val inlineVideoEvent = InlineVideoEvent()
        inlineVideoEvent.mPause = true
        EventBus.getDefault().post(inlineVideoEvent)
    }

    /**
     * Builds the share extras for a PDF page: a screenshot of the page made with its thumbnail as
     * background, the PDF name as subject and the store link as text. Nothing changes unless the
     * PDF fragment is visible, although mUris is reset first.
     */
    private fun pdfContentShareIntent() {
        mUris = ArrayList()
        val manager = supportFragmentManager
        val pdfFragment = manager.findFragmentByTag(resources.getString(R.string.pdf_content))
        val showPdfContentFragment = pdfFragment as? ShowPdfContentFragment
        val extras = Bundle()

        // Example: pdfPath "/x/issue" and mCurrentVertical 3 read the thumbnail
        // "/x/issue/thumbnails/3" and write into "/x/issue/screenshots".
        if (showPdfContentFragment != null && showPdfContentFragment.isVisible) {
            val sharedFile = File("${showPdfContentFragment.pdfPath}${File.separator}screenshots")
            // If the screenshots folder cannot be created, the share intent keeps its earlier
            // extras.
            if (!sharedFile.exists() && !sharedFile.mkdirs()) {
                return
            }

            // The thumbnail is loaded synchronously with ImageLoader, so this call blocks until
            // the image has been decoded.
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

            // A single-item list is still put as EXTRA_STREAM, because the intent is
            // ACTION_SEND_MULTIPLE.
            mUris!!.add(imgUri)
            extras.putString(Intent.EXTRA_SUBJECT, showPdfContentFragment.pdfName)

            // MIBUtils.isKindle picks the store whose app page is put into the share text.
            if (MIBUtils.isKindle()) {
                extras.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=${this.packageName}")
            } else {
                extras.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=${this.packageName}")
            }

            extras.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            // replaceExtras removes every earlier extra, so nothing from a previous page remains.
            mShareIntent!!.replaceExtras(extras)
        }
    }

    /**
     * Shows the bundled demo issue: the first demo package listed in the assets is opened from its
     * unpacked folder at start position 0.
     */
    private fun showDemoMIB(singleIssue: Boolean) {
        // Stored before loading, because the back-key handling reads it.
        this.isSingleIssue = singleIssue
        demoMibFromAssets
        // The demo issue is loaded from assets first, because the content fragment is created from
        // it right after, from the unpacked demo folder.
        newContentFragmentFromMIB(demoMIBPath, 0, null, null, null, singleIssue, false)
    }

    /**
     * Puts the toolbar into back mode for the issue-removal screen: title hidden, drawer indicator
     * off, up arrow shown, drawer locked closed, and a back click returns to the issues screen.
     */
    fun actionBarForRemoveIssues() {
        // Show the back button on toolbar
        if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
            // Only the non-material UI gets the explicit back icon; the material UI relies on the
            // up affordance.
            mToolbar!!.setNavigationIcon(R.drawable.ic_action_back)
        }

        toolbarTitle!!.visibility = View.GONE  // Hide toolbar title
        val actionBar = supportActionBar
        mDrawerToggle.isDrawerIndicatorEnabled = false
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        isToolbarBackButtonVisible = true
        // A new listener is installed so the next navigation click sees isToolbarBackButtonVisible
        // as true.
        handleToolBarBackClick()
        setDrawerState(false)
    }

    /**
     * Counts an app launch at most once per onCreate, and not after a pull to refresh. The rate
     * check itself runs on every call with the thresholds from the app config.
     */
    fun checkRateReviewPop(config: AppConfig) {
        // Rate us 'x' days after installation
        val appRater = AppRater.getInstance(this)
        // Clearing oncreateCalled keeps a second config delivery from counting the same launch
        // twice.
        if (config.isRateReviewEnabled && oncreateCalled && !PULLTOREFRESH_CALLED) {
            oncreateCalled = false
            appRater.incrementAppLaunchCount()
        }

        // The minimum days, use count and event count from the config are set before each check.
        if (config.isRateReviewEnabled) {
            appRater.setValues(config.rateReviewMinDays, config.rateReviewAppUseCount, config.rateReviewAppEventCount)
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
        // Runs on the compressor kept in a retained fragment, so this must not run before onCreate
        // has set it.
        mMIBCompressor!!.compressFolderToMIB(uncompressedIssue, destFile)
    }

    /**
     * True when any of seven navigation screens is visible: issues, favorites, my account, help,
     * about, archive or RSS feed. onSaveInstanceState stores this result so onCreate can restore
     * back-button and layout behaviour.
     */
    open fun fragVisibleStatus(): Boolean {
        val favoritesFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.favorites_title))
        val myAccountFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.myaccount_title))
        val helpFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.help_title))
        val aboutFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.about_title))
        val archiveFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.archive_title))
        val mIssuesFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.issues_title))
        val rssFeedFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.rss_feed_title))


        if (mIssuesFragment != null && mIssuesFragment!!.isVisible)
            return true

        else if (favoritesFragment != null && favoritesFragment!!.isVisible)
            return true

        else if (myAccountFragment != null && myAccountFragment!!.isVisible)
            return true

        else if (helpFragment != null && helpFragment!!.isVisible)
            return true

        else if (aboutFragment != null && aboutFragment!!.isVisible)
            return true

        else if (archiveFragment != null && archiveFragment!!.isVisible)
            return true

        else if (rssFeedFragment != null && rssFeedFragment!!.isVisible)
            return true

        return false
    }

    /**
     * The pull-to-refresh layout starts disabled in onCreate; screens that support refresh turn it
     * on here.
     */
    fun enablePullTORefresh(enable: Boolean) {
        pullToRefreshView.setEnabled(enable)
    }

    /**
     * Removing the scrolling behaviour stops the content from being laid out under the
     * AppBarLayout and scrolling with it, which the reader screens need. The cast expects the
     * refresh layout to sit in a CoordinatorLayout.
     */
    fun disableLayoutBehaviour() {
        val mScrollingViewLayoutParams = pullToRefreshView.layoutParams
        (mScrollingViewLayoutParams as CoordinatorLayout.LayoutParams).setBehavior(null)
    }

    /**
     * Restores the standard AppBarLayout scrolling behaviour for list-type screens.
     */
    fun enableLayoutBehaviour() {
        val mScrollingViewLayoutParams = pullToRefreshView.layoutParams
        (mScrollingViewLayoutParams as CoordinatorLayout.LayoutParams).setBehavior(AppBarLayout.ScrollingViewBehavior())
    }

    /**
     * Switches the toolbar between content mode (back to the issues screen, drawer locked) and
     * navigation mode (drawer open to use, title shown). In single-issue mode the issues back mode
     * is not used; only the non-material UI resets to the app icon.
     */
    fun enableActionBackButton(enableBackButton: Boolean) {
        isToolbarBackButtonVisible = enableBackButton
        // In single-issue mode there is no issues screen to go back to.
        if (!isSingleIssue) {

            // Entering content: the title is hidden, and the drawer is locked at the end of this
            // branch.
            if (enableBackButton) {
                toolbarTitle!!.setVisibility(View.GONE)
                supportActionBar!!.setDisplayShowTitleEnabled(false)
                // The non-material UI replaces the navigation icon with a custom view whose
                // "Issues" text acts as the back button.
                if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
                    mToolbar!!.setNavigationIcon(null)
                    mDrawerToggle.setDrawerIndicatorEnabled(false)
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    supportActionBar!!.setDisplayShowHomeEnabled(false)
                    val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START)
                    val actionBarView = layoutInflater.inflate(R.layout.now_reading_text, null)
                    val nowReadingBack = actionBarView.findViewById<View>(R.id.now_reading_issues_title) as TextView
                    nowReadingBack.setText(R.string.issues_title)
                    // The text does the same cleanup as the toolbar back click: issues screen,
                    // paused video, cleared slideshow and clickable-area state, and a cleared HTML
                    // zip URL.
                    nowReadingBack.setOnClickListener(View.OnClickListener {
                        val issueTitle = resources.getString(R.string.issues_title)
                        switchVisibleFragment(issueTitle, 0)
                        pauseInlineVideo()
                        SlideShowObjectStateHandler.getInstance().clear()
                        ClickableAreaSingleton.getInstance().clearBlock()
                        PrefsHelper.writeUrl("html_zip_content_url", null)
                    })

                    // The custom view is placed left and centred vertically and replaces the title
                    // area.
                    supportActionBar!!.setCustomView(actionBarView, layoutParams)
                    supportActionBar!!.setDisplayShowCustomEnabled(true)
                } else {
                    mDrawerToggle.setDrawerIndicatorEnabled(false)
                    supportActionBar!!.setDisplayShowCustomEnabled(false)
                    handleToolBarBackClick()
                }
                // Locking the drawer closed stops it from being swiped open inside content.
                setDrawerState(false)

            } else {
                // Leaving content: the title is back and the drawer is unlocked further down.
                toolbarTitle!!.setVisibility(View.VISIBLE)
                if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
                    showNavigationIconWithAppIcon()
                } else {
                    mDrawerToggle.setDrawerIndicatorEnabled(true)
                }
                setDrawerState(true)
                handleToolBarBackClick()
            }
        } else {
            // In single-issue mode only the non-material UI changes: the back mode ends and the
            // app icon becomes the navigation icon.
            if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
                isToolbarBackButtonVisible = false
                showNavigationIconWithAppIcon()
                handleToolBarBackClick()
            }
        }
    }

    /**
     * Copies an asset to the same relative path under filesDir; for example "demo/a.mib" becomes
     * filesDir/demo/a.mib. Missing parent folders are created, and failures to open or write
     * propagate as IOException.
     */
    @Throws(IOException::class)
    fun copyMIBFromAssets(sourceMIB: String) {
        var from: InputStream? = null
        var to: FileOutputStream? = null
        try {
            // AssetManager.open reads from the APK; if this throws, the finally block still runs.
            from = assets.open(sourceMIB)
            // The asset path is reused as a relative path under filesDir, so its folders come
            // along.
            val destinationFolder = File(filesDir, sourceMIB)
            FileUtils.forceMkdir(destinationFolder.getParentFile())
            to = FileOutputStream(destinationFolder)
            IOUtils.copy(from!!, to)
        } finally {
            //SDK level 18 or old
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                from!!.close()
                to!!.close()
            } else {
                IOUtils.closeQuietly(from)
                IOUtils.closeQuietly(to)
            }
        }
    }

    /**
     * Path of the unpacked demo issue: filesDir, the demo asset path, and that path without its
     * file extension. Example: ".../files" plus "demo/demoA.mib" gives ".../files/demo/demoA",
     * which contains "/files/demo/demo", so the drawer and loadPreviousMib treat it as no
     * download. Returns null, with a toast, when the folder does not exist.
     */
    val demoMIBPath: String?
        get() {
            var demoMibPath: String? = null
            val demoMibAssetsPath = demoMibFromAssets
            val demoMibFullPath = filesDir.toString() + File.separator + demoMibAssetsPath
            // the unpacked issue lies next to the package, without its last four characters
            val demoMibRawPath = demoMibFullPath.substring(0, demoMibFullPath.length - 4)
            val demoMib = File(demoMibRawPath)
            if (demoMib.exists())
                demoMibPath = demoMib.absolutePath
            else
                Toast.makeText(applicationContext, R.string.failLoadDemoIssue, Toast.LENGTH_SHORT).show()

            return demoMibPath
        }

    /**
     * Lists the "demo" asset folder, sorts it with AssetMibComparator and returns "demo/" plus the
     * first sorted entry if any entry contains "demo". The entry returned is the first after
     * sorting, which need not be the one containing "demo".
     */
    val demoMibFromAssets: String?
        get() {
            var demoMib: String? = null
            var mibPackages: Array<String>? = null
            try {
                // assets.list lists only the direct children of the folder, by file name.
                mibPackages = assets.list("demo")
            } catch (e: IOException) {
                LogUtils.d(LOG_TAG, e.message)
            }

            var fileList = Arrays.asList(*mibPackages!!)
            Collections.sort(fileList, AssetMibComparator(resources))
            var hasDemoPackage = false
            for (mib in fileList) {
                if (mib.contains("demo"))
                    hasDemoPackage = true
            }
            // null when no entry contains "demo".
            demoMib = if (hasDemoPackage) "demo/" + fileList[0] else null
            return demoMib
        }

    /**
     * Returns the id of the first page in the grid map whose tags contain the tag, following the
     * map's iteration order. An empty or null tag returns null; the grid must already be loaded,
     * because it is dereferenced with !!.
     */
    override fun getFirstPageWithTag(tag: String): String? {
        if (TextUtils.isEmpty(tag))
            return null
        val grid = GridAppContentSingleton.getInstance().appContent.grid

        // The key of each grid entry is the page id, and its value holds the page's tags.
        for (entry in grid!!.entries){
            val pageInfo: PageInfo = entry.value
            if (pageInfo.tags?.contains(tag) == true)
            return entry.key
        }

        return null
    }

    /**
     * gridContentPath must be set before any page lookup, because java.io.File rejects a null
     * path.
     */
    override fun getGridContentDirectory(): File {
        return File(gridContentPath)
    }

    /**
     * Reads <grid>/<pageId>/page.json with mGson. A missing file is logged and null is returned;
     * the reader is closed in every case.
     */
    override fun getPage(pageId: String): Page? {
        val directory = getPageContentDirectory(pageId)
        var page: Page? = null
        var reader: FileReader? = null
        try {
            // Only FileNotFoundException is caught here; JSON errors from Gson reach the caller.
            reader = FileReader(File(directory, "page.json"))
            page = mGson.fromJson(reader, Page::class.java)
        } catch (e: FileNotFoundException) {
            LogUtils.e(LOG_TAG, "getPage: Unable to find page.json", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
        return page
    }

    /**
     * Example: gridContentPath "/g" and page id "p7" give "/g/p7".
     */
    override fun getPageContentDirectory(pageId: String): File {
        return File(getGridContentDirectory(), pageId)
    }

    /**
     * Looks up the link in the source page's links map. An unknown page or link gives null, and
     * callers then do not navigate.
     */
    override fun getPageId(linkId: String, sourcePageId: String): String? {
        val pageInfo = getPageInfo(sourcePageId)
        return pageInfo?.links?.get(linkId)
    }

    /**
     * The grid map in GridAppContentSingleton is keyed by page id; without a loaded grid this
     * returns null.
     */
    override fun getPageInfo(pageId: String): PageInfo? {
        val appContent = GridAppContentSingleton.getInstance().appContent
        if (appContent.grid != null) {
            return GridAppContentSingleton.getInstance().appContent.grid!!.get(pageId)
        }
        return null
    }

    /**
     * Returns a hot Observable which emits true once the user gives consent for data collection.
     * @return an Observable emitting true right away if the brand has no consent popup or the user
     * already gave consent; otherwise an Observable which emits true when the user presses the
     * positive button and completes when the popup dialog is dismissed
     */
    fun getUserConsentForDataCollection(): Observable<Boolean> {
        // The flag is kept in the local preferences file, separate from the brand setting in
        // resources.
        val localPreferences = getSharedPreferences(LOCAL_PREFERENCES, MODE_PRIVATE)

        // First check if the brand has a data collection consent popup
        // Then check if the user has given his consent
        val popUpHasBeenAcceptedByUser =
            resources.getBoolean((R.bool.brand_consent_popup_enabled)) && localPreferences.getBoolean(
                ALLOW_USER_DATA_COLLECTION_KEY,
                false
            )
        // With the popup turned off for the brand, consent is treated as given.
        val brandHasUserConsentForDataCollectionEnabled =
            resources.getBoolean(R.bool.brand_consent_popup_enabled)
        // Both cases emit true and complete at once, without creating the subject or a dialog.
        if (!brandHasUserConsentForDataCollectionEnabled || popUpHasBeenAcceptedByUser) {
            return Observable.just(true)
        }

        // The subject is created once per popup, so repeated calls while the dialog is up share one
        // dialog and one subject instead of stacking popups.
        if (null == mUserConsentForDataCollectionSubject) {
            // The subject is hot, so a subscriber added after the button press does not receive
            // the true value.
            mUserConsentForDataCollectionSubject = PublishSubject.create<Boolean>()

            val builder =
                AlertDialog.Builder(this)
                    .setTitle(resources.getText(R.string.user_data_collection_consent_popup_title))
                    .setMessage(R.string.user_data_collection_consent_popup_text)
                    .setPositiveButton(
                        R.string.user_data_collection_consent_popup_neutral_button,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // apply updates the in-memory preferences at once, so a subscriber
                                // reacting to true, or a later call, already sees consent as
                                // given.
                                localPreferences.edit().putBoolean(ALLOW_USER_DATA_COLLECTION_KEY, true)
                                    .apply()
                                mUserConsentForDataCollectionSubject!!.onNext(true)
                                mUserConsentForDataCollectionSubject!!.onCompleted()
                            }
                        })
                    .setCancelable(false)

            // Below API 17 the builder has no dismiss listener, so the subject is completed only
            // by the positive button and is not reset to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // complete the subject when the dialog is dismissed (API 17+)
                builder.setOnDismissListener(object : DialogInterface.OnDismissListener{
                    override fun onDismiss(dialog: DialogInterface?) {
                        // Completing after the positive button already completed is a no-op for
                        // the subject, so subscribers see onCompleted once whether or not consent
                        // was given. The next call without consent shows the popup again.
                        mUserConsentForDataCollectionSubject!!.onCompleted()
                        mUserConsentForDataCollectionSubject = null
                    }
                })
            }

            // Kept in mAlertDialog so onPause and onDestroy can dismiss it. Such a dismiss runs
            // the listener, which ends the request without a true value; the next call shows the
            // popup again.
            mAlertDialog = builder.create()

            mAlertDialog!!.show()
        }

        // While the popup is pending, every caller gets this same subject.
        return mUserConsentForDataCollectionSubject!!
    }

    /**
     * Installs the toolbar navigation click: in content mode it returns to the issues screen;
     * otherwise it closes the drawer when open and opens it when closed.
     */
    fun handleToolBarBackClick() {
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                // isToolbarBackButtonVisible is set by enableActionBackButton and
                // actionBarForRemoveIssues, so the click follows the current toolbar mode.
                if (isToolbarBackButtonVisible) {
                    // back to the issues view
                    switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    // Leaving content pauses inline video and clears slideshow, clickable-area and
                    // HTML zip URL state, the same cleanup the back key and the Issues link do.
                    pauseInlineVideo()
                    isToolbarBackButtonVisible = false
                    SlideShowObjectStateHandler.getInstance().clear()
                    ClickableAreaSingleton.getInstance().clearBlock()
                    PrefsHelper.writeUrl("html_zip_content_url", null)
                } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START)
                }
            }
        })
    }

    /**
     * PDF pages always have a back link. Other pages need their page.json to load and report one;
     * a page that fails to load has none.
     */
    override fun hasBackLink(pageId: String): Boolean {
        val pageInfo = getPageInfo(pageId)
        if (pageInfo != null) {
            val pageType = pageInfo.pageType
            // Only page info is needed for PDF pages, so their page.json is not read.
            if ("PDFPage".equals(pageType)) {
                return true
            }
        }

        val page = getPage(pageId)
        return !(page == null || !page.hasBackLink())
    }

    /**
     * @param issueID
     * @return if the issue with the given issueID is currently a favorite
     */
    override fun isIssueFavorite(issueID: String): Boolean {
        // The favorites service is reached through a static accessor; when it is not running,
        // nothing counts as a favorite.
        val service = FavoritesService.getService()
        return if (service != null) service.isIssueFavorite(issueID) else false
    }

    /**
     * A page counts as available only when its page.json exists in the grid folder.
     */
    override fun isPageAvailable(pageId: String): Boolean {
        return File( getPageContentDirectory(pageId), "page.json").exists()
    }

    /**
     * @param issueID
     * @param verticalID
     * @return if the vertical in issue with the given issueID and verticalID is currently a favorite
     */
    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        // Same static lookup as isIssueFavorite, for one vertical of an issue.
        val service = FavoritesService.getService()
        return if (service != null) service.isVerticalFavorite(issueID, verticalID) else false
    }

    /**
     * Stores the path, clears the font cache, parses grid.json into GridAppContentSingleton and,
     * depending on type, switches to the issues screen or starts the grid's start page as Now
     * Reading. Other types only parse. A missing grid.json returns at once, although the path is
     * already stored.
     */
    fun loadGridContent(fragmentType: String, gridContentPath: String?, type: String?) {
        this.gridContentPath = gridContentPath
        val gridFile = File(gridContentPath, "grid.json")
        if (!gridFile.exists()) {
            return
        }
        // Clear font cache
        val preferences = getSharedPreferences("FontDirectory", MODE_PRIVATE)
        // Clearing also removes FirstpageContentDirectory, so the startPage call below records
        // this grid's first page again.
        preferences.edit().clear().commit()
        var reader: FileReader? = null
        try {
            reader = FileReader(gridFile)
            // The parsed content replaces the singleton's app content, which all page lookups
            // read.
            GridAppContentSingleton.getInstance().appContent = mGson.fromJson(reader, AppContent::class.java)
            // The fragment type is used as the tag only for the issues switch.
            if (type == resources.getString(R.string.issues_title)) {
                switchVisibleFragment(fragmentType, 0)
            } else if (type == resources.getString(R.string.nowreading_title)) {
                val startPage =
                    GridAppContentSingleton.getInstance().appContent.appInfo?.startPage
                // The start page id is required here. It is opened with transition 0, so no enter
                // animation runs, and then stored as the singleton's start page.
                startPage(startPage!!, 0, null, resources.getString(R.string.nowreading_title))
                GridAppContentSingleton.getInstance().setStartPage(
                    GridAppContentSingleton.getInstance().appContent.appInfo?.startPage!!
                )
            }
        } catch (e: java.io.FileNotFoundException) {
            LogUtils.e(LOG_TAG, "Unable to load content ", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
    }

	/**
	 * Reopens the content saved by the reader. Every type except video is handled here: reader
	 * fragments already present keep their back-button state, a missing issue can show the demo,
	 * otherwise the stored path is opened. With OAuth on, a role gate can send the user back to
	 * the issues screen. Video opens MediaActivity.
	 */
	fun loadPreviousMib(allowDemo: Boolean, isSingleIssue: Boolean) {
		this.isSingleIssue = isSingleIssue
		val sharedPreferences = this.getSharedPreferences(ContentFragment.PREFERENCE_FILE, MODE_PRIVATE)

		val url = sharedPreferences.getString(ContentFragment.ISSUE_KEY, null)
		val contentType = sharedPreferences.getString(ContentFragment.CONTENT_TYPE, "mib")
		val contentName = sharedPreferences.getString(ContentFragment.ISSUE_NAME, "Issue")
        val pageNumber = sharedPreferences.getInt(ContentFragment.VERTICAL_KEY, 0)

        val userRole = sharedPreferences.getString(ContentFragment.USER_ROLE, null)
		val checkResource = this.resources.getBoolean(R.bool.app_enable_oauth)

		// The condition reduces to contentType != "video", null included, because the last clause
		// alone is true for any other value. Example: "pdf" enters this branch, "video" goes to
		// the else branch.
		if (contentType != null && contentType.equals("pdf")
				|| contentType != null && contentType.equals("html") || contentType != null
				&& contentType.equals("grid") || contentType == null || !contentType.equals("video")) {

			// This local contentType hides the stored one; here a non-null value only means HTML
			// content was found.
			var contentType: String? = null
			var gridContentPath: String? = null
			var pdfContentPath: String? = null
			var zipContentPath: String? = null

			// The demo issue is not reopened as saved content.
			if (url != null && url.contains("/files/demo/demo")) {
				zipContentPath = null
			} else {
				zipContentPath = url
			}
			// Folders without issue.xml are typed by marker files. Example: a folder with
			// grid.json gives gridContentPath "grid", which is only used as a flag, and keeps the
			// folder in zipContentPath.
			if (zipContentPath != null && !File(File(zipContentPath) ,"issue.xml").exists()) {
				val zipIndexHtmlPath = File(File(zipContentPath).path, "index.html")
				val gridIndexPath = File(File(zipContentPath).path, "grid.json")
				val pdfIndexPath = File(File(zipContentPath).path, "0")
				if (zipIndexHtmlPath.exists()) {
					contentType = "html"
				} else if (gridIndexPath.exists()) {
					gridContentPath = "grid"
				} else if (pdfIndexPath.exists()) {
					// pdfContentPath is the folder that holds the file named 0.
					pdfContentPath = pdfIndexPath.parent
					gridContentPath = null
				} else {
					// A folder with no known marker counts as no content, which can lead to the
					// demo.
					zipContentPath = null
					gridContentPath = null
				}
			}
			// Reader fragments may already be present, for instance after a configuration change,
			// and are then not rebuilt.
			val nowReadingFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.nowreading_title))
			val zipReaderFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.non_mib_content_title))

			val mGridFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.grid_content))

			val mPdfFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.pdf_content))
            deleteVerticalScreenshots()
            // If any reader fragment exists, only the back-button mode is set; disableBackButton
            // from a restored navigation screen keeps it off.
            if (nowReadingFragment != null || zipReaderFragment != null || mGridFragment != null || mPdfFragment != null) {
				if (!isSingleIssue) {
					if(disableBackButton)
					{
						enableActionBackButton(false)
					}
					else {
						enableActionBackButton(true)
					}
				}
			} else if (zipContentPath == null && allowDemo) {
                showDemoMIB(isSingleIssue)
			} else {
                // A ContentFragment under the Now Reading tag is added for the stored path first;
                // for HTML, grid or PDF content the matching fragment is then added under its own
                // tag.
                newContentFragmentFromMIB(zipContentPath, sharedPreferences.getString(ContentFragment.URL_KEY,
                        null), isSingleIssue, sharedPreferences.getBoolean(ContentFragment.READ_MIB_BACKWARDS_KEY, false))
				// contentType here is the local value, so it is non-null only for HTML.
				if (contentType != null) {
					this.newContentFragmentFromHTML(zipContentPath)
				} else if (gridContentPath != null) {
					val gridAppContentSingleton = GridAppContentSingleton.getInstance()
					// A grid load marked as coming from pull to refresh is skipped once and the
					// flag is cleared.
					if (gridAppContentSingleton.pullToRefresh) {
						val gridAppContentSingleton1 = GridAppContentSingleton.getInstance()
						gridAppContentSingleton1.pullToRefresh = false
					} else {
						this@AlvaVexActivity.newContentFragmentFromGrid(zipContentPath)
					}
				} else if (pdfContentPath != null) {
					this.newContentFragmentFromPDF(zipContentPath, contentName, pageNumber)
				}
			}
			// The same role hierarchy as the drawer gate. When the stored role is not allowed for
			// the user, the issues screen is shown after the content has been set up.
			if(checkResource)
			{
				// Example: a user with role Public and stored role IBC matches the last branch and
				// is switched to the issues screen.
				if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "National Sales Director"
						&& userRole != null && userRole != "National Sales Director" &&
						userRole != "Sales Director" && userRole != "IBC" && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
				else if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "Sales Director"
						&& userRole != null && userRole != "Sales Director" &&
						userRole != "IBC" && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
				else if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "IBC"
						&& userRole != null && userRole != "IBC" && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
				else if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "Public"
						&& userRole != null && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
			}
		} else {
			// Launch native MIB activity...
			val mibIntent = Intent(this,
					MediaActivity::class.java)
			// With NEW_TASK, CLEAR_TASK clears the task MediaActivity starts in before it is
			// launched.
			mibIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
			// The media content is read from the "data" folder inside the stored issue path.
			mibIntent.putExtras(MediaActivity.createBundle("$url/data"))
			startActivity(mibIntent)
		}
	}

	/**
	 * Clears the previous grid page fragment and tracked verticals, then loads grid.json a second
	 * later; the first page is added by startPage from loadGridContent under the grid tag.
	 */
	fun newContentFragmentFromGrid(gridContentPath: String?) {
		disableLayoutBehaviour()
		val mSupportFragmentManager = supportFragmentManager
		var fragmentTransaction = mSupportFragmentManager.beginTransaction()
		val fragment = mSupportFragmentManager.findFragmentByTag(resources.getString(R.string.grid_content))
		// Only a BaseFragment found under the grid tag starts the removal; otherwise no
		// transaction is committed.
		if (fragment is BaseFragment) {
			fragmentTransaction.remove(fragment)
			for (wr in mVerticalFragments!!) {
				val f = wr.get()
				f?.let {
					fragmentTransaction.remove(it)
				}
			}
			// Clearing the list after the removals keeps weak references to removed fragments from
			// being removed again.
			mVerticalFragments!!.clear()
			// The image memory cache is dropped together with the old pages' fragments.
			ImageLoader.getInstance().clearMemoryCache()
			fragmentTransaction.commit()

		}
        deleteVerticalScreenshots()
        // Pops everything down to and including the grid tag, so stacked grid pages from startPage
        // go too.
        mSupportFragmentManager.popBackStack(
				resources.getString(R.string.grid_content), FragmentManager.POP_BACK_STACK_INCLUSIVE)

		// The grid is loaded a second later, presumably so the removal commit and back-stack pop
		// above settle first. A screen destroyed by then loads nothing; one whose state is saved
		// loads it in onResume.
		val future = Handler()
		future.postDelayed(object : Runnable {
            override fun run() {
                if (isDestroyed) {
                    return
                }
                if (supportFragmentManager.isStateSaved) {
                    mPendingGridLoad = this
                    return
                }
                val tag = resources.getString(R.string.grid_content)
                val title = resources.getString(R.string.nowreading_title)
                loadGridContent(tag, gridContentPath, title)
            }
        }, 1000L)
		// The toolbar returns to the brand color only when there is a grid path.
		if (gridContentPath != null) {
			mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
		}
	}

	/**
	 * Replaces the HTML reader: removes the old one and the tracked verticals, deletes
	 * screenshots, pops its back-stack entries and adds a new ZipReaderFragment for the folder.
	 * contentPath must not be null.
	 */
	fun newContentFragmentFromHTML(contentPath: String?) {
		disableLayoutBehaviour()
		val mSupportFragmentManager = supportFragmentManager
		var fragmentTransaction = mSupportFragmentManager.beginTransaction()
		val zipReaderFragment = mSupportFragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title))
		if (zipReaderFragment is ZipReaderFragment) {
			fragmentTransaction.remove(zipReaderFragment)
			for (wr in mVerticalFragments!!) {
				val f = wr.get()
				f?.let {
					fragmentTransaction.remove(it)
				}
			}
			mVerticalFragments!!.clear()
			ImageLoader.getInstance().clearMemoryCache()
			fragmentTransaction.commit()
		}
        deleteVerticalScreenshots()
        mSupportFragmentManager.popBackStack(
				resources.getString(R.string.non_mib_content_title), FragmentManager.POP_BACK_STACK_INCLUSIVE)
		// A fresh transaction is used, since the removal transaction may already have been
		// committed.
		fragmentTransaction = mSupportFragmentManager.beginTransaction()
		// The fragment receives the folder through newInstance and loads index.html from it.
		val newFragment = ZipReaderFragment.newInstance(contentPath!!)
		fragmentTransaction.add(R.id.content_frame, newFragment,
				resources.getString(R.string.non_mib_content_title))
		// The back-stack name equals the tag, so the next load pops exactly these entries.
		fragmentTransaction.addToBackStack(resources.getString(R.string.non_mib_content_title))
		fragmentTransaction.commit()
		mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))

		// Start with the scrubber turned off.
		val event = ScrubberEvent()
		event.mAction = "off"
		onEvent(event)
	}

	/**
	 * Opens the MIB with start position -1 (no saved start) and no vertical or block.
	 */
	fun newContentFragmentFromMIB(s: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
		this.newContentFragmentFromMIB(s, -1, null, null, isSingleIssue, readMibBackwards)
	}

	/**
	 * Replaces the PDF reader in the same order as the HTML path. pageNo must not be null.
	 */
	fun newContentFragmentFromPDF(mibPath: String?, contentName: String?, pageNo: Int?) {
		disableLayoutBehaviour()
		val mSupportFragmentManager = supportFragmentManager
		var fragmentTransaction = mSupportFragmentManager.beginTransaction()
		val showPdfContentFragment = mSupportFragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content))
		if (showPdfContentFragment is ShowPdfContentFragment) {
			fragmentTransaction.remove(showPdfContentFragment)
			for (wr in mVerticalFragments!!) {
				val f = wr.get()
				f?.let {
					fragmentTransaction.remove(it)
				}
			}
			mVerticalFragments!!.clear()
			ImageLoader.getInstance().clearMemoryCache()
			fragmentTransaction.commit()
		}
        deleteVerticalScreenshots()
        mSupportFragmentManager.popBackStack(resources.getString(R.string.pdf_content), FragmentManager.POP_BACK_STACK_INCLUSIVE)
		fragmentTransaction = mSupportFragmentManager.beginTransaction()
		// The name and page index are passed so the fragment can open at the last read page.
		val newFragment = ShowPdfContentFragment.newInstance(mibPath, contentName, pageNo!!)
		fragmentTransaction.add(R.id.content_frame, newFragment, resources.getString(R.string.pdf_content))
		fragmentTransaction.addToBackStack(resources.getString(R.string.pdf_content))
		fragmentTransaction.commit()
		if (mibPath != null) {
			mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
		}
	}

	/**
	 * Collects every attached VerticalFragment as a weak reference so content loaders can remove
	 * them. The list is created on the first attach; the loaders dereference it with !!, so a
	 * fragment must have attached first.
	 */
	override fun onAttachFragment(fragment: Fragment) {
		super.onAttachFragment(fragment)
		if (mVerticalFragments == null) {
			mVerticalFragments = ArrayList()
		}
		// isInstance also matches subclasses of VerticalFragment.
		if (VerticalFragment::class.java.isInstance(fragment)) {
			mVerticalFragments!!.add(WeakReference(fragment))
		}
	}

    /**
     * The drawer toggle updates its indicator after a configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

	/**
	 * super is not called, so the back stack is not popped; the activity finishes, and the rater
	 * instance and the pull-to-refresh flag are reset for the next start.
	 */
	override fun onBackPressed() {
		AppRater.mInstance = null
		PULLTOREFRESH_CALLED = false
		finish()
	}

	/**
	 * Sets up preferences, ads, service binding, toolbar and drawer, bus registration and full
	 * screen, restores saved chrome state, takes workers from retained fragments, registers push
	 * callbacks, records the launch and schedules the analytics upload. The views must exist
	 * before the instance state is restored, because the restore uses them.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		oncreateCalled = true;
		mContext = applicationContext
		PrefsHelper.init(applicationContext)
		// Each new activity starts with the pull-to-refresh preference off.
		PrefsHelper.write("pull_to_refresh", false);
		// Uses the application context stored in mContext just above.
		mLoginPreferences = LoginPreferences(mContext)
		gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
		mAdMarvelEnabled = resources.getBoolean(R.bool.admarvel_enabled)
		mAdColonyEnabled = resources.getBoolean(R.bool.adcolony_enabled)
		mAdsSharedPreferences = getSharedPreferences(AD_PREFERENCE_FILE, Context.MODE_PRIVATE)
		mAdsPrefsEditor = mAdsSharedPreferences!!.edit()
		// The fulfillment service is bound only when a network is available; without it there is
		// no app config, so config-driven sharing, logout and ads stay unset.
		if (NetworkUtils.isConnectionAvailable(this)) {
			if (mFulfillmentBinder == null) {
				bindService(Intent(applicationContext, FulfillmentService::class.java), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
			}
		}

		// CONTENT_TAG is the Now Reading title, shared through the companion.
		CONTENT_TAG = resources.getString(R.string.nowreading_title)
		mActionBarDrawable = ColorDrawable(this.resources.getColor(R.color.custom_actionbar_background_color))
		mToolbar = findViewById(R.id.mag_toolbar)
		toolbarTitle = findViewById(R.id.mag_toolbar_title)

		setSupportActionBar(mToolbar)
		pullToRefreshView = findViewById(R.id.pull_to_refresh)
		pullToRefreshView.setOnRefreshListener(this)
		// The activity starts in reader layout: no scrolling behaviour and refresh turned off.
		disableLayoutBehaviour()
		enablePullTORefresh(false)
		mToolbar!!.setBackground(mActionBarDrawable)
		mDrawerLayout = findViewById(R.id.drawer_layout)
		mDrawerList = findViewById(R.id.left_drawer)
		// The toggle gets the shared action bar drawable, so it can recolor with the toolbar.
		mDrawerToggle = AlvaVexDrawerToggle(this, mDrawerLayout, mToolbar!!, 0, 0, mActionBarDrawable)
		mDrawerLayout.setDrawerListener(mDrawerToggle)
		EventBus.getDefault().register(this)
		// Full screen hides the status bar; mSystemUiHider then shows or hides system UI together
		// with the chrome.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		// The hider is attached to the decor view and set up before it is shown or hidden below.
		mSystemUiHider = SystemUiHider.getInstance(this, window.decorView, 0)
		mSystemUiHider!!.setup()
		window.setBackgroundDrawable(null)

		// Restores the chrome visibility, toolbar color, navigation-screen mode and grid path
		// saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			val shouldRestoreHiddenControls = savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY)
			if (shouldRestoreHiddenControls) {
				mSystemUiHider!!.show()
			}
			val backgroundColor = savedInstanceState.getInt(ACTION_BAR_BACKGROUND_COLOR_KEY)
			// A saved color of 0 is skipped, so the default brand color stays.
			if (backgroundColor != 0) {
				mActionBarDrawable.color = backgroundColor
			}
			// A visible navigation screen means the toolbar back button must stay off and the list
			// scrolling behaviour must come back.
			if (savedInstanceState.getBoolean(WAS_NAV_FRAGMENT_VISIBLE)) {
				disableBackButton = true
				enableLayoutBehaviour()
			}
			// Restored before fragments look up pages, which need the grid path.
			gridContentPath = savedInstanceState.getString(GRID_CONTENT_PATH)
		} else {
			// A fresh start hides the system UI.
			mSystemUiHider!!.hide()
		}
		val fm = supportFragmentManager

		// Check to see if we have retained the worker fragment.
		var mRetainFragment = RetainFragment.findOrCreateRetainFragment<Any>(supportFragmentManager, TAG_DECOMPRESSOR)

		// If not retained (or first time running), we need to create of attach the task
		mMIBDecompressor = mRetainFragment.retainObject as MIBDecompressor?

		// If the decompressor instance is null, create it and attach it to the retain fragment.
		if (mMIBDecompressor == null || mMIBDecompressor!!.isShutdown) {
			// A retained decompressor that reports it is shut down is replaced too; the compressor
			// below is replaced only when missing.
			mMIBDecompressor = MIBDecompressor(applicationContext)
			// Tell the fragment to keep track of the instance across config changes.
			mRetainFragment.retainObject = mMIBDecompressor
		}

		// The same retained-fragment lookup under the compressor tag.
		mRetainFragment = RetainFragment.findOrCreateRetainFragment<Any>(supportFragmentManager, TAG_COMPRESSOR)

		// If not retained (or first time running), we need to create it
		mMIBCompressor = mRetainFragment.retainObject as MIBCompressor?

		// If the compressor instance is null, create it and attach it to the retain fragment.
		if (mMIBCompressor == null) {
			// The application context is used, so the retained worker holds no reference to this
			// activity.
			mMIBCompressor = MIBCompressor(applicationContext)
			// Tell the fragment to keep track of the instance across config changes.
			mRetainFragment.retainObject = mMIBCompressor
		}

		// Reusing a dialog already in the fragment manager lets a recreated activity keep updating
		// the same progress dialog.
		var tmp = fm.findFragmentByTag(COMPRESS_PROGRESS_TAG)

		mCompressProgressDialog = if (tmp is CompressDialogFragment) {
			tmp
		} else {
			null
		}

		// A new dialog is only created here; it is shown when a CompressEvent reports the start.
		if (mCompressProgressDialog == null) {
			mCompressProgressDialog = CompressDialogFragment()
		}

		// The playlist player is retained under its own tag, so audio continues across
		// configuration changes.
		mRetainFragment = RetainFragment.findOrCreateRetainFragment<Any>(supportFragmentManager, PLAYLIST_PLAYER_TAG)
		mAudioPlaylistPlayer = mRetainFragment.retainObject as PlaylistPlayer?

		if (mAudioPlaylistPlayer == null) {
			// NO_ID is passed as the player's id argument.
			mAudioPlaylistPlayer = PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID)
			mRetainFragment.retainObject = mAudioPlaylistPlayer
		}
		// The action bar is hidden by default and shown only if it was showing when the state was
		// saved.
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
				// A fresh start hides the action bar, matching the hidden system UI.
				ab.hide() //hide action bar by default
			}
		}

		// The renderer is set up before any content fragment draws.
		RenderUtils.initRenderer(applicationContext)
		mBookmarksFullscreen = resources.getBoolean(R.bool.bookmarks_fullscreen)
		mPlaylistFullscreen = resources.getBoolean(R.bool.playlist_fullscreen)
		// Either push flag enables the matching lifecycle callbacks below.
		isPushEnabled =
				resources.getBoolean(R.bool.brand_push_enabled) || resources.getBoolean(R.bool.brand_localytics_push_enabled)
		isFcmPushEnabled =
				resources.getBoolean(R.bool.brand_firebase_push_enabled) || resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)

		// The push managers are not registered when isDeviceAmazon is true.
		if (isPushEnabled && !isDeviceAmazon) {
			application.registerActivityLifecycleCallbacks(GcmManager.instance)
		}

		if (isFcmPushEnabled && !isDeviceAmazon) {
			application.registerActivityLifecycleCallbacks(FcmManager.instance)
		}

		// Record App launch
		val event = AppEvents()
		val alvavexAly = AlvaVexAnalyticsEvents()
		// Alarm and pending intent are stored in fields, because onStop cancels the same alarm.
		alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val intent = Intent(this, AnalyticsDataPushService::class.java)
		// Request code 0 with the same intent lets onStop's cancel match this alarm.
		wakeAnalyticsPushIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
		event.analytics_event_id = alvavexAly.getEventId("Application launch")
		PushEventInDB.getInstance().insertInDB(this, event)

		// Schedule the analytics push service roughly every hour
		val ONE_HOUR_INTERVAL = (60 * 60 * 1000).toLong()
		// The first run is about an hour (3,600,000 ms) after launch, then roughly hourly, waking
		// the device. onStop cancels it and only onCreate schedules it again.
		alarmMgr.setInexactRepeating(
			AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ONE_HOUR_INTERVAL,
			ONE_HOUR_INTERVAL, wakeAnalyticsPushIntent
		)
		// Brand settings for background video and search are copied into ConfigPrefs for the
		// reader code to read.
		ConfigPrefs.getInstance(applicationContext).save(
			resources.getBoolean(R.bool.brand_play_background_video_enabled),
			resources.getBoolean(R.bool.brand_enable_highlight_search_block),
			resources.getString(R.string.mib_search_placeholder),
			resources.getString(R.string.mib_search_message_no_data)
		)
	}

	/**
	 * Finds the share, logout and settings items, creates the share intent once and connects it to
	 * the provider. The share item starts hidden; onPrepareOptionsMenu shows it when sharing is
	 * allowed.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.main_menu, menu)

		mShareMenuItem = menu.findItem(R.id.shareActionItem)
		mLogOutMenuItem = menu.findItem(R.id.logoutActionItem)
		mSettingsMenuItem = menu.findItem(R.id.app_settings)
		// The provider is null when the item's provider is not an AlvaVexShareActionProvider.
		mShareActionProvider = MenuItemCompat.getActionProvider(mShareMenuItem) as? AlvaVexShareActionProvider

		// The share intent survives menu rebuilds, so extras set by a share update are kept.
		if (mShareIntent == null) {
			mShareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
			mShareIntent!!.type = "*/*"
		}

		mShareActionProvider?.setShareIntent(mShareIntent!!)
		mShareActionProvider?.setOnShareTargetSelectedListener(this)

		// Hidden until onPrepareOptionsMenu has checked the config and the visible reader.
		mShareMenuItem!!.isVisible = false
		return true
	}

	/**
	 * Unbinds services and receivers. Only when the activity is finishing rather than changing
	 * configuration does it cancel the workers and clear the reader singletons and trigger state.
	 * A showing dialog is dismissed.
	 */
	override fun onDestroy() {
		super.onDestroy()
		// Unbinding only when bound avoids an IllegalArgumentException for a connection that was
		// never bound.
		if (isFulfillmentServiceBound) {
			unbindService(mFulfillmentServiceConnection)
		}
		EventBus.getDefault().unregister(this)
		if (mNetworkReceiverRegistered) {
			unregisterReceiver(mOnNetworkConnectivityChanged)
			mNetworkReceiverRegistered = false
		}

		// During a configuration change the retained workers and singleton state stay, so work in
		// progress continues.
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
		// The clickable-area trigger state is wiped only when the activity really ends.
		if (!isChangingConfigurations) {
			ClickableAreaTriggerActionState.init(applicationContext)
			ClickableAreaTriggerActionState.removeName()
			ClickableAreaTriggerActionState.removeValue()
			ClickableAreaTriggerActionState.removeReadValue()
			ClickableAreaTriggerActionState.clearAll()
		}
		// A dialog still showing would leak the window when the activity is destroyed.
		if (mAlertDialog != null) {
			if (mAlertDialog!!.isShowing) {
				mAlertDialog!!.dismiss()
			}
		}
	}

    /**
     * A tap toggles chrome only on the Now Reading screen, and only when the issue does not hide
     * chrome. The back stack must not be empty, because its top entry is read.
     */
    fun onEvent(event: SingleTapEvent) {
        if (shouldHideChrome()) return

        // The top back-stack entry is the most recently added screen.
        val count = supportFragmentManager.backStackEntryCount
        val currentEntry = supportFragmentManager!!.getBackStackEntryAt(count - 1)
        when (currentEntry!!.name) {
            resources.getString(R.string.nowreading_title) -> {
                // This cast expects a ContentFragment under the Now Reading tag, since the top
                // entry says Now Reading.
                val frag = supportFragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
                val visible: Boolean
                // Chrome counts as visible when the action bar or the scrubber drawer shows;
                // without a drawer it counts as hidden.
                val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                if (scrubberDrawer != null) {
                    visible = supportActionBar!!.isShowing || scrubberDrawer.isOpened
                } else {
                    visible = false
                }

                // If long press only setting is set for the issue, a screen tap doesn't show
                // the chrome; it only hides it when it is visible.
                if (!frag.mibIssue!!.longPressOnly || visible) {
                    // Example: with long press only set and chrome hidden, a tap does nothing;
                    // with chrome visible it hides it.
                    toggleScrubberActionBar()
                }
            }

        }
    }

    /**
     * Handles compress progress: the start shows the dialog with the number of entries as maximum,
     * progress updates it, and the end dismisses it and reports the result. Subclasses of
     * CompressEvent are ignored by the exact class check.
     */
    fun onEventMainThread(event: CompressEvent?) {
        if (event == null || event.javaClass != CompressEvent::class.java) return

        // The entry count becomes the dialog's maximum through its arguments.
        if (event.isStarted) {
            val progressDialogArguments = Bundle()
            progressDialogArguments.putInt(CompressDialogFragment.MAX_KEY, event.mNumOfEntries)
            mCompressProgressDialog!!.arguments = progressDialogArguments

            mCompressProgressDialog!!.show(supportFragmentManager, COMPRESS_PROGRESS_TAG)
        }
        // A started event that is not done also reaches the progress branch below.
        if (event.isDone) {
            if (mCompressProgressDialog != null) {
                // dismiss() is used while the fragment is added. Otherwise
                // dismissAllowingStateLoss() is tried, and the IllegalStateException it throws for
                // a dialog never added (e.g. a compress that failed before it started) is swallowed.
                if (mCompressProgressDialog!!.isAdded) {
                    mCompressProgressDialog!!.dismiss()
                } else {
                    try {
                        mCompressProgressDialog!!.dismissAllowingStateLoss()
                    } catch (e: IllegalStateException) {
                        // fail silently
                    }

                }
            }
            // Success needs both a true result and an output path.
            if (event.result && event.mMIBPath != null) {
                Toast.makeText(applicationContext, R.string.compress_notification_message, Toast.LENGTH_SHORT).show()
            } else {
                // A failed compress deletes its partial output before the error toast.
                if (event.mMIBPath != null) {
                    val file = File(event.mMIBPath)
                    if (file.exists()) {
                        MIBUtils.deleteDir(file)
                    }
                }

                Toast.makeText(applicationContext, R.string.compress_error_notification_message, Toast.LENGTH_SHORT).show()
            }
        } else {
            // The progress value is sent as it is; the dialog measures it against the maximum set
            // at the start.
            mCompressProgressDialog!!.setProgress(event.mProgress)
        }
    }

    /**
     * Override this method so that the favorite service will
     * add a favorite. After adding the favorite through the
     * favorites service, a vertical bookmark is posted to the event bus
     * for the analytics service to process.
     *
     * @param issueID           The ID identifying the issue by its name.
     * @param verticalID        The ID identifying the vertical by its name.
     * @param favoriteName      The name of the favorite
     * @param verticalNum       The vertical number of the favorite
     * @param type              The type of favorite
     * @param issueContentType  content type of issue this favorite is coming from, article only or magazine.
     * @param isLocal           true if the issue is locally available, false otherwise
     */
    override fun onFavoriteAdded(
        issueID: String,
        verticalID: String,
        favoriteName: String,
        verticalNum: Int,
        type: Int,
        issueContentType: String,
        isLocal: Boolean,
        readMibBackwards : Boolean,
        role : String?
    ) {
        // Sends MSG_ADD_FAVORITE with the favorite's fields. A RemoteException is ignored, so a
        // favorite sent to a dead service is lost without notice.
        val sendMessage = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        data.putString(FavoritesService.FAVORITE_NAME_KEY, favoriteName)
        data.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        data.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        data.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        data.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        data.putBoolean(FavoritesService.READ_MIB_BACKWARDS, readMibBackwards)
        data.putString(FavoritesService.ROLE,role)
        sendMessage.data = data
        // mFavoritesService must be bound; it is null before onStart connects and after onStop
        // disconnects.
        try {
            mFavoritesService!!.send(sendMessage)
        } catch (ignored: RemoteException) {
        }

        // 2: vertical bookmark
        if (type == 2) {
            // A bookmarked vertical is also posted to the bus as an analytics event with the issue
            // and vertical ids.
            val event = AnalyticsEvent()
            event.mEventDescription = "Vertical Bookmarked"
            event.mParameters["issue"] = issueID
            event.mParameters["article"] = verticalID

            EventBus.getDefault().post(event)
        }
    }

    /**
     * Override this method so that the FavoritesService will remove
     * a favorite.
     *
     * @param issueID      The ID identifying the issue by its name.
     * @param verticalID   The ID identifying the vertical by its name.
     */
    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        // Same message path as adding, with only the issue and vertical ids.
        val sendMessage = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        sendMessage.data = data
        try {
            mFavoritesService!!.send(sendMessage)
        } catch (ignored: RemoteException) {
        }

    }

    /**
     * The back key closes the drawer first. In single-issue mode it returns to the reader and
     * closes chrome or exits. Otherwise it handles playlist, scrubber and action bar before
     * posting an exit event and going to issues, archive or exit.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer only closes; nothing else happens for that key press.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START)
                return true
            }

            // If there is only one issue if the swimlane,
            // close the scrubber when the back button is used.
            if (isSingleIssue) {
                // Single-issue mode switches to Now Reading first, before any chrome or exit
                // check.
                switchVisibleFragment(resources.getString(R.string.nowreading_title), 0)
                val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                // An open scrubber closes together with the action bar, and the toolbar color is
                // reset.
                if (scrubberDrawer != null && scrubberDrawer.isOpened) {
                    scrubberDrawer.animateClose()
                    supportActionBar!!.hide()

                    mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                    return true
                } else {
                    // Visible chrome without the scrubber also consumes the key by hiding the
                    // action bar.
                    if (supportActionBar!!.isShowing) {
                        supportActionBar!!.hide()

                        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                        return true
                    } else if (supportFragmentManager.backStackEntryCount <= 1) {
                        if (mAudioPlaylistPlayer != null) {
                            mAudioPlaylistPlayer!!.destroy()
                            mAudioPlaylistPlayer = null
                        }

                        //kill the app and report app shutdown event
                        val appQuitEvent = AnalyticsEvent()
                        // The exit event needs a ContentFragment with an issue GUID; otherwise
                        // only finish runs.
                        val currentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
                        if (currentFragment != null && currentFragment.mibIssue != null) {
                            if (currentFragment.mibIssue?.issueGUID != null) {
                                appQuitEvent.mParameters["issue"] = currentFragment.mibIssue?.issueGUID
                                val currentVertical = currentFragment.mibIssue?.verticalList
                                var currentVerticalElement: VerticalListElement? =
                                    if (mCurrentVertical >= 0 && mCurrentVertical < currentVertical?.size ?: 0)
                                        currentVertical?.get(mCurrentVertical)
                                    else
                                        null
                                if (currentVerticalElement != null) {
                                    appQuitEvent.mParameters["article"] = currentVerticalElement.name
                                }
                                appQuitEvent.mEventDescription = "App Exit"
                                EventBus.getDefault().post(appQuitEvent)

                                if (currentFragment.isVisible) {
                                    AppRater.getInstance(this@AlvaVexActivity).incrementEventHit()
                                }
                            }
                        }
                        // Returning true after finish keeps the framework from handling the key as
                        // well.
                        finish()
                        return true
                    }

                    return false
                }
            } else {
                // The issues, archive and reader fragments are looked up once and then checked by
                // visibility.
                val lastFragmentInStack = supportFragmentManager.findFragmentByTag(resources.getString(R.string.issues_title))
                val archiveFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.archive_title))
                val currentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
                // If we are in playlist mode, always return to scrubber
                val fragment = supportFragmentManager.findFragmentByTag(PLAYLIST_TAG)
                // Only the fullscreen playlist is a PlaylistFragment; the dialog form is closed by
                // its own dialog.
                if (fragment is PlaylistFragment && fragment.isVisible) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                    if (supportActionBar != null) {
                        if (supportActionBar!!.isShowing) {
                            supportActionBar!!.hide()
                        }
                    }

                    val drawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                    if (drawer != null && drawer.isOpened) {
                        drawer.animateClose()
                    }
                    // The back button comes back because the reader is visible again.
                    enableActionBackButton(true)
                    return true
                }

                // If the scrubber is open, close it
                // If the action bar is visible outside the issues screen, hide it
                val drawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                // An open scrubber closes; the action bar is hidden only when not on the issues
                // screen.
                if (drawer != null && drawer.isOpened) {
                    drawer.animateClose()
                    if (lastFragmentInStack != null && !lastFragmentInStack.isVisible) {
                        supportActionBar!!.hide()

                        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                    }
                    return true
                } else if (supportActionBar!!.isShowing) {
                    if (lastFragmentInStack != null && !lastFragmentInStack.isVisible) {
                        supportActionBar!!.hide()

                        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                        return true
                    }
                }

                // This exit event is posted whenever the key reaches this point with an issue
                // open, including when the key only returns to the issues screen.
                val appExitEvent = AnalyticsEvent()
                if (currentFragment != null && currentFragment.mibIssue != null) {
                    if (currentFragment.mibIssue?.issueGUID != null) {
                        appExitEvent.mParameters["issue"] = currentFragment.mibIssue?.issueGUID
                        val currentVertical = currentFragment.mibIssue?.verticalList
                        val currentVerticalElement: VerticalListElement? =
                            if (mCurrentVertical >= 0 && mCurrentVertical < currentVertical?.size ?: 0)
                                currentVertical?.get(mCurrentVertical)
                            else
                                null
                        if (currentVerticalElement != null) {
                            appExitEvent.mParameters["article"] = currentVerticalElement.name
                        }
                        appExitEvent.mEventDescription = "App Exit"
                        EventBus.getDefault().post(appExitEvent)
                    }
                }

                // If the user is in the archive, go back to the issues screen
                if (archiveFragment != null && archiveFragment.isVisible) {
                    // From the archive the key returns to the issues screen with the usual content
                    // cleanup.
                    switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    pauseInlineVideo()
                    SlideShowObjectStateHandler.getInstance().clear()
                    ClickableAreaSingleton.getInstance().clearBlock()
                    PrefsHelper.writeUrl("html_zip_content_url", null)
                    return true
                } else if (lastFragmentInStack != null && lastFragmentInStack.isVisible) {
                    // If the user is in the issues screen, fall back to the default back handling
                    onBackPressed()
                    // From the issues screen onBackPressed runs, which finishes the activity.
                    return true
                } else {
                    // Leaving a visible reader counts an event for the app rater.
                    if (currentFragment != null && currentFragment.isVisible) {
                        AppRater.getInstance(this@AlvaVexActivity).incrementEventHit()
                    }
                    // Any other screen returns to issues; the playlist is stopped, not destroyed.
                    switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    pauseInlineVideo()
                    ClickableAreaSingleton.getInstance().clearBlock()
                    if (mAudioPlaylistPlayer != null) {
                        mAudioPlaylistPlayer!!.stop()
                    }
                    SlideShowObjectStateHandler.getInstance().clear()
                    PrefsHelper.writeUrl("html_zip_content_url", null)
                    // false is returned here although the screen has already been switched.
                    return false
                }
            }
        }

        // Other keys get the default handling.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Localytics is told about the new intent only when its key is enabled for the brand.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
            Localytics.onNewIntent(this, intent)
        }
    }

    /**
     * The drawer toggle gets the click first. Then bookmarks, table of contents, playlist, search
     * and logout are opened from the reader; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //All ActionBar item clicks not handled by the DrawerToggle component are treated as Options for
        //contained fragments
        val id = item.itemId

        // The toggle handles the home button, which opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        // Fullscreen bookmarks go on the back stack so the back key closes them.
        if (id == R.id.bookmarksActionItem) {
            val bookmarkFavoriteDialog = FavoritesDialog.newInstance()
            // The choice between fragment and dialog comes from the resource flag read in
            // onCreate.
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
            // The table of contents needs the Now Reading fragment and its issue; the dialog opens
            // only if the issue has a TOC.
            val fragmentManager = supportFragmentManager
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
                // The fullscreen playlist sits in the content frame on the back stack under
                // PLAYLIST_TAG, which the back key looks for.
                val transaction = supportFragmentManager.beginTransaction()

                // Add to backstack since a fullscreen fragment
                val playlistFragment = PlaylistFragment.newInstance()
                // Both forms share the retained player, so playback continues across them.
                playlistFragment.setPlayer(mAudioPlaylistPlayer!!)
                transaction.add(
                    R.id.content_frame,
                    playlistFragment,
                    PLAYLIST_TAG
                ).addToBackStack(PLAYLIST_TAG).commit()
            } else {
                // The dialog form gets the same player object.
                val playlistDialog = PlaylistDialog.newInstance()
                playlistDialog.setPlayer(mAudioPlaylistPlayer!!)
                playlistDialog.show(supportFragmentManager, PLAYLIST_TAG)
            }
        } else if (id == R.id.searchActionItem) {
            // Search opens on the current issue in the reading direction of the fragment.
            val fragmentManager = supportFragmentManager
            val nowReadingFragment = fragmentManager.findFragmentByTag(
                resources.getString(R.string.nowreading_title)
            ) as ContentFragment?

            SearchTextFragment.newInstance(nowReadingFragment!!.mibIssue, nowReadingFragment.readMibBackwards).show(fragmentManager, SEARCH_TAG)
            // The posted LongPressEvent comes back to onEvent(LongPressEvent) here, which toggles
            // the scrubber and action bar unless the issue hides chrome.
            EventBus.getDefault().post(LongPressEvent())
        } else if (id == R.id.logoutActionItem) {
            // Logout does something only when the app has an initial page; the item is consumed
            // either way.
            if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                mLoginPreferences!!.removeSessionTokenKey()
                mLoginPreferences!!.removeSessionToken()
                // recreate runs onCreate again without the session token, so the app starts logged
                // out.
                recreate()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
        // The TOC, playlist and search branches reach this line and report the item as handled.
        return true
    }

    /**
     * A showing consent dialog is closed when the activity pauses; its dismiss listener ends the
     * pending request.
     */
    override fun onPause() {
        super.onPause()
        if (mAlertDialog != null) {
            if (mAlertDialog!!.isShowing) {
                mAlertDialog!!.dismiss()
            }
        }
    }

    /**
     * syncState after the restore puts the drawer indicator in line with the restored drawer
     * state.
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

        // An open drawer hides every content action and returns at once.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            menu.setGroupVisible(R.id.menuItemGroup, false)
            return super.onPrepareOptionsMenu(menu)
        } else
            menu
                .setGroupVisible(R.id.menuItemGroup, mMenuItemVisibility == View.VISIBLE)

        //If the menu items are visible (nav drawer closed), show the items based on the issue type.
        if (mMenuItemVisibility == View.VISIBLE) {
            // With visible menu items, each reader action is shown only if the current issue
            // supports it.
            val fragment = supportFragmentManager
                .findFragmentByTag(resources.getString(R.string.nowreading_title))

            // The fragment may be missing on the first menu pass; then every feature flag stays
            // false.
            val nowReadingFragment = fragment as? ContentFragment
            var hasPlaylist = false
            var hasBookmarks = false
            var hasTOC = false
            var hasSearch = false

            //For very first shot, fragment can be null.
            if (nowReadingFragment?.mibIssue != null) {
                // TOC, playlist media, bookmarks and search come from the issue's own settings.
                hasTOC = nowReadingFragment.mibIssue!!.hasTOC()
                hasPlaylist = nowReadingFragment.mibIssue!!.hasPlaylistMedia()
                hasBookmarks = nowReadingFragment.mibIssue!!.isBookmarksEnabled()
                hasSearch =  nowReadingFragment.mibIssue!!.isSearchEnable()
            }

            //Show only the options that the current issue supports.
            menu.findItem(R.id.tocActionItem)?.isVisible = hasTOC
            // The safe calls allow menus without some of these items.
            menu.findItem(R.id.playlistActionItem)?.isVisible = hasPlaylist
            menu.findItem(R.id.bookmarksActionItem)?.isVisible = hasBookmarks
                menu.findItem(R.id.searchActionItem)?.isVisible = hasSearch
            //Now reading doesn't need refresh or logout ActionButton.
            menu.findItem(R.id.refresh)?.isVisible = false
            menu.findItem(R.id.logoutActionItem)?.isVisible = false
            menu.findItem(R.id.search)?.isVisible = false
            menu.findItem(R.id.logout_user)?.isVisible = false
            mShareMenuItem!!.isVisible = false
            mSettingsMenuItem?.isVisible = false

            // With a bound service and a received config, sharing shows only over a visible
            // reader, and logout shows only when enabled with type 1.
            if (isFulfillmentServiceBound && mFulfillmentBinder!!.service.isAppConfigReceived) {
                val mAppConfig = mFulfillmentBinder!!.service.mAppConfig
                if (mAppConfig != null) {
                    if (nowReadingFragment != null) {
                        if (nowReadingFragment.isVisible) {
                            mShareMenuItem!!.isVisible = mAppConfig.isSharingEnabled
                        }
                    }
                    // The logout settings are copied into fields on each menu pass.
                    mLogoutEnabled = mAppConfig.isLogoutEnabled
                    mLogoutType = mAppConfig.getLogoutType()
                    val logoutType = mLogoutType
                    if (mLogOutMenuItem != null){
                        // Example: logout enabled with type 2 keeps the item hidden.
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

    /**
     * Runs a grid load that was deferred while the state was saved, then redraws the menu.
     */
    override fun onResume() {
        super.onResume()
        // The field is cleared before run, so a load that is deferred again can store itself anew.
        mPendingGridLoad?.let {
            mPendingGridLoad = null
            it.run()
        }
        //force the options menu to be redrawn
        invalidateOptionsMenu()
    }

    /**
     * Saves chrome visibility, toolbar color, whether a navigation screen was showing, and the
     * grid path, which onCreate reads back.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        val actionBar = supportActionBar
        // The action bar exists after onCreate, so it is dereferenced with !!.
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

    /**
     * When a share target is chosen for non-PDF content, the share is posted as an analytics event
     * (issue, article, target) and written to the analytics database.
     */
    override fun onShareTargetSelected(
        source: AlvaVexShareActionProvider,
        intent: Intent
    ): Boolean {
        // For non-PDF content a ContentFragment must be present under the Now Reading tag.
        val fragment = supportFragmentManager
            .findFragmentByTag(resources.getString(R.string.nowreading_title))
        //Don't push this event for pdf
        if (!mPdfContent) {
            // A hard cast: a different fragment under this tag throws here.
            val contentFragment = fragment as ContentFragment
            val dataPush = AnalyticsEvent()
            dataPush.mEventDescription = "Article Shared"
            dataPush.mParameters.put(
                "issue",
                contentFragment.mibIssue!!.issueGUID
            )
            val mibIssue: MIBIssue? = contentFragment.mibIssue
            val articleList = mibIssue!!.verticalList
            var articleName: VerticalListElement? = null
            // An index outside the list leaves the article empty.
            if (mCurrentVertical >= 0 && mCurrentVertical < articleList.size) {
                articleName = articleList[mCurrentVertical]
            }

            // An empty article name is sent when no vertical is selected.
            var articleValue: String = if (articleName != null) articleName.name else ""

            dataPush.mParameters.put(
                "article",
                articleValue
            )
            // The method is the chosen target's component in short form, package and class.
            dataPush.mParameters.put(
                "method",
                intent.component!!.flattenToShortString()
            )
            EventBus.getDefault().post(dataPush)
            //insert in DB
            val eventId = AlvaVexAnalyticsEvents().getEventId("Vertical share")
            // The database row gets the issue id from the MIB path and the selected vertical's id,
            // or null.
            val verticalEvents = VerticalEvents()
            verticalEvents.analytics_event_id = eventId
            // IssueIdFromPath turns the MIB path into the issue id used by the analytics tables.
            verticalEvents.issue_id =
                IssueIdFromPath.getIssueID(contentFragment.mibIssue!!.getMIBPath())
            verticalEvents.vertical_id = articleName?.id
            PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, verticalEvents)
        }

        // false leaves the handling of the chosen target to the provider.
        return false
    }

    /**
     * Closes a progress dialog left over from a compress that finished while the activity was
     * stopped, then binds the favorites service; onStop unbinds it.
     */
    override fun onStart() {
        super.onStart()
        //dismiss the compress dialog if it is still showing after compressing has finished
        if ((mCompressProgressDialog!!.getDialog() != null) && mCompressProgressDialog!!.getDialog()!!.isShowing) {
            // The dialog stays while the compressor is still working.
            if (!mMIBCompressor!!.isCompressing) {
                mCompressProgressDialog!!.dismissAllowingStateLoss()
            }
        }
        // Bind to the favorites service to sync favorites
        val intent: Intent = Intent(applicationContext, FavoritesService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(intent, mConnection, BIND_AUTO_CREATE)
        // The flag tells other code whether this activity is visible.
        isMagActivityActive = true
    }

    /**
     * Unbinds favorites, records an app exit, starts an analytics upload and cancels the hourly
     * alarm. The alarm is set again only in onCreate, so a stopped and restarted activity has
     * none.
     */
    override fun onStop() {
        super.onStop()
        // This unbind pairs with the bind in onStart.
        unbindService(mConnection)
        isMagActivityActive = false
        // The issues pager starts again from page 0 the next time.
        pagerItemLastPos = 0

        //logs the application exit event.
        val eventId = AlvaVexAnalyticsEvents().getEventId("Application exit")
        // Each stop is recorded as an app exit in the database before the upload is queued.
        val appEvents = AppEvents()
        appEvents.setAnalytics_event_id(eventId)
        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, appEvents)
        val intent = Intent(this@AlvaVexActivity, AnalyticsDataPushService::class.java)
        // The upload runs through enqueueWork, separate from this activity.
        AnalyticsDataPushService.enqueueWork(this@AlvaVexActivity, intent)
        // Cancelling matches the alarm set in onCreate, because the pending intent is the same.
        alarmMgr.cancel(wakeAnalyticsPushIntent)
    }

    /**
     * When focus returns, the system UI is shown or hidden to match the action bar.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (supportActionBar == null) {
                val e = ScrubberEvent()
                e.mAction = "off"
                onEvent(e)
            }
            // Match the system UI to the action bar's visibility
            if (mSystemUiHider != null) {
                // The system UI follows the action bar in both directions.
                if (supportActionBar?.isShowing!!) {
                    mSystemUiHider!!.show()
                } else {
                    mSystemUiHider!!.hide()
                }
            }
        }
    }

    /**
     * Removes a visible grid page, with the exit animations of the last transition when going
     * back, and pops the back stack. An invisible fragment is left alone.
     */
    fun removeGridFragment(gridFragment: BaseFragment, backPage: Boolean) {
        if (gridFragment.isVisible) {
            // transitionType holds enter animations at indices 0 and 1, which startPage uses, and
            // back animations at 2 and 3, used here.
            if (backPage) {
                supportFragmentManager.beginTransaction().setCustomAnimations(GridAppContentSingleton.getInstance().transitionType[2], GridAppContentSingleton.getInstance().transitionType[3]).remove(gridFragment).commit()
            } else {
                supportFragmentManager.beginTransaction().remove(gridFragment).commit()
            }
            // The pop removes the entry that startPage added for this page.
            supportFragmentManager.popBackStack()
            // The shared grid fragment counter starts again at 0 after a removal.
            gridFragCount = 0
        }
    }

    /**
     * Unlocked lets the user swipe the drawer; locked closed shuts it and blocks swiping. The
     * toggle indicator is synced in both cases.
     */
    fun setDrawerState(isEnabled: Boolean) {
        if (isEnabled) {
            this.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            this.mDrawerToggle!!.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            this.mDrawerToggle!!.syncState()
        } else {
            // A locked drawer is closed, so content screens cannot show it.
            this.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            this.mDrawerToggle!!.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            this.mDrawerToggle!!.syncState()
        }
    }

    /**
     * @return Should we auto-hide chrome.
     */
    fun shouldHideChrome(): Boolean {
        // A ContentFragment with an issue must exist under the Now Reading tag; the cast and !!
        // throw otherwise.
        val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment

        val mibIssue = fragment.mibIssue

        // Only the LinksNoChrome navigation type hides the chrome.
        return mibIssue!!.navigationType == MIBIssue.NavigationType.LinksNoChrome
    }

    /**
     * Draws the navigation icon layout into a bitmap and makes it the toolbar navigation icon,
     * because the toolbar takes a drawable rather than a view.
     */
    fun showNavigationIconWithAppIcon() {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.navigation_icon_view, null, false)
        val toolbarAppIcon = view.findViewById<ImageView>(R.id.toolbar_app_icon)

        toolbarAppIcon.setImageResource(R.drawable.app_icon)

        // The drawing cache holds the rendered view, and the bitmap below is copied from it.
        view.isDrawingCacheEnabled = true

        // UNSPECIFIED lets the view take its natural size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache(true)
        // createBitmap copies the cache, so the bitmap stays valid after the cache changes.
        val bitmap = Bitmap.createBitmap(view.drawingCache)

        val drawable = BitmapDrawable(resources, bitmap)
        // The toggle's indicator is turned off so it does not replace the new icon.
        mDrawerToggle!!.isDrawerIndicatorEnabled = false
        mToolbar!!.navigationIcon = drawable
        mToolbar!!.setNavigationOnClickListener { view1 -> handleToolBarBackClick() }
    }

    //This method will launch pages
    fun startPage(pageId: String, transition: Int, article: Article?, type: String?): Boolean {
        // Opens a grid page: records the first page folder, finds the page info, builds an article
        // or Gecko page fragment or hands a PDF page to an external viewer, and adds the fragment
        // to the back stack when the type is Now Reading. Returns false only when the page info is
        // missing.
        val pageContentDirectory = getPageContentDirectory(pageId)

        // Remember the content directory of the first page started
        if (gridSharedPreferences!!.getString("FirstpageContentDirectory", null) == null) {
            // Stored only while empty, so it keeps the first page opened since loadGridContent
            // cleared the preferences.
            val editor = gridSharedPreferences!!.edit()
            editor.putString("FirstpageContentDirectory", pageContentDirectory!!.toString())
            editor.commit()
        }

        // Try to retrieve page info for this page id
        val pageInfo = getPageInfo(pageId)
        // An unknown page id is logged and reported as not started.
        if (pageInfo == null) {
            LogUtils.w(LOG_TAG, "startPage: Unable to get page info")
            return false
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // The page type decides between a web page fragment and an external PDF viewer.
        val pageType = pageInfo.pageType

        // An RSS article takes precedence over the page type.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(pageId, pageContentDirectory.toString(), transition, article)
        } else if ("GeckoPage" == pageType) {
            // GeckoPage pages are shown by GridPageFragment with the page folder and transition.
            gridContentFragment = GridPageFragment.newInstance(pageId, pageContentDirectory.toString(), transition)
        } else if ("PDFPage" == pageType) {
            // PDF pages are handed to an external viewer instead of a fragment
            gridContentFragment = null

            // PDF pages must name their file in the page info.
            val PDF_FILE_NAME: String
            PDF_FILE_NAME = pageInfo.pdfFileName!!

            // The PDF lies in the page folder.
            val file = File(pageContentDirectory, PDF_FILE_NAME)
            val path = Uri.parse(StringBuilder("content://").append(packageName).append(".").append(PROVIDER_PACKAGE).append(file.path).toString())
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(path, "application/pdf")
            // NO_HISTORY keeps the viewer out of the back history, and the grant flags let it read
            // (and write) the content URI.
            val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.flags = flags
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pm = packageManager
            // Without an app that can view PDFs nothing opens, and the method still returns true.
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent)
                GridAppContentSingleton.getInstance().setPdfToIssue(1)
            }
        }
        // The fragment is stored in the singleton even when it is not added below.
        if (gridContentFragment != null) {
            GridAppContentSingleton.getInstance().setGridFragment(gridContentFragment)
            // Transition 0 means no animation, so the earlier transition style is kept.
            if (transition != 0) {
                GridAppContentSingleton.getInstance().transitionType = PageTransition.getTransitionStyle(transition)
            }
            // Only Now Reading pages are added here; for other types the fragment is only stored
            // in the singleton.
            if (type == resources.getString(R.string.nowreading_title)) {
                val gridContentFragment = this.gridContentFragment
                if (gridContentFragment != null) {
                    // Set animation
                    if (transition != 0) {
                        val transitionId = PageTransition.getTransitionStyle(transition)
                        fragmentTransaction.setCustomAnimations(transitionId[0], transitionId[1])
                    }
                    // Each page is added under the grid tag on top of the previous one.
                    fragmentTransaction.add(R.id.content_frame, gridContentFragment, resources.getString(R.string.grid_content))
                }
                // The back-stack name is the grid tag, so the content loaders' inclusive pop
                // clears all these pages.
                fragmentTransaction.addToBackStack(resources.getString(R.string.grid_content))
                fragmentTransaction.commit()
            }
        }
        // true also for PDF pages, whether or not a viewer was found.
        return true
    }

    /** A grid page's page link (2) or article link (-1) opens the linked page, as the readers do. */
    fun onEventMainThread(event: LinkEvent) {
        // Both the target and source ids are needed to look up the link.
        val pageId = if (event.targetId != null && event.sourcePageId != null) getPageId(event.targetId, event.sourcePageId) else null
        // Other link types are ignored here.
        if (pageId != null && (event.type == 2 || event.type == -1)) {
            startPage(pageId, event.transition, event.article, resources.getString(R.string.nowreading_title))
        }
    }

  /**
   * With a scrubber: chrome hides when both parts show, otherwise both show and the scrubber moves
   * to the pager's page. Without a scrubber only the action bar and system UI toggle. Example:
   * action bar showing and scrubber closed opens both.
   */
  fun toggleScrubberActionBar() {
    val actionBar = supportActionBar
    val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
    // The scrubber drawer exists only in reader layouts.
    if (scrubberDrawer != null) {
      // Hiding needs both the action bar and the scrubber to be showing.
      if (actionBar!!.isShowing() && scrubberDrawer.isOpened) {
        actionBar.hide()

        scrubberDrawer.animateClose()
        mSystemUiHider!!.hide()
      } else {
        // Showing opens the scrubber too, even if only one part was hidden.
        actionBar.show()

        scrubberDrawer.animateOpen()
        mSystemUiHider!!.show()

        // Make sure scrubber is at correct position when showing again
        val pager = findViewById<View>(R.id.pager) as ViewPager
        val scrubberView = findViewById<View>(R.id.scrubber) as ScrubberView

        // The pager and scrubber views are expected whenever the scrubber drawer exists, since
        // both are cast without a null check.
        scrubberView.setSelection(pager.currentItem)
      }
    } else {
      // Without a scrubber the action bar toggles alone, along with the system UI.
      if (actionBar!!.isShowing()) {
        actionBar.hide()
        mSystemUiHider!!.hide()
      } else {
        actionBar.show()
        mSystemUiHider!!.show()
      }
    }
  }

  /**
   * Refreshes the share intent for the current page. PDF content goes to pdfContentShareIntent.
   * For a MIB vertical it saves a screenshot once per index, adds the vertical's custom share file
   * or the screenshot, sets the subject from vertical name, brand and release date, and the text
   * from the vertical URL, the config URL or the store link.
   */
  fun updateShareIntent() {
    val frag = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title))
    val mibIssue = (frag as? ContentFragment)?.mibIssue

    // PDF pages have their own share builder and skip the vertical parsing.
    if (mPdfContent) {
      pdfContentShareIntent()
      return
    }

    // mCurrentVertical must be a valid index into the reader's vertical list; -1, or a screen
    // that is not the reader (the help issue), leaves the share extras unchanged.
    if (mibIssue != null && (mCurrentVertical >= 0) && (mCurrentVertical <= mibIssue.getVerticalList().size - 1)) {
      // Look if we already created a file for sharing
      val fScreenshotDestinationFile = java.io.File("${this.getExternalCacheDir()}" + File.separator + "vertical_" + mCurrentVertical + ".jpg")

      // Add any additional share params
      val addExtras = Bundle()

      // Add a screenshot of the current Vertical if there isn't alread one available
      if (!fScreenshotDestinationFile.exists()) {
        // The file name holds only the vertical index, so the folder is cleared when content
        // changes to stop reuse.
        var out: FileOutputStream? = null

        try {
          // Do not save screenshot if frame no longer exists
          val frame = findViewById<View>(R.id.issueViewFrame) ?: return

          // A zero frame width or height makes createBitmap throw IllegalArgumentException, which
          // is caught and leaves the share unchanged.
          val bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)
          val canvas = Canvas(bitmap)
          // Laying out the frame at its own size before drawing makes the canvas get the current
          // layout.
          frame.layout(0, 0, frame.getWidth(), frame.getHeight())
          frame.draw(canvas)

          out = FileOutputStream(fScreenshotDestinationFile)
          // The screenshot is written as JPEG at quality 70.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
          // The layout is requested again after drawing to restore the frame's normal layout pass.
          frame.requestLayout()
          frame.invalidate()
        } catch (iae: IllegalArgumentException) {
          // Unable to share
          return
        } catch (fnf: FileNotFoundException) {
          // Share without a screenshot
          mShareIntent!!.setType("plain/text")
        } catch (oom: OutOfMemoryError) {
          // Unable to share
          return
        } finally {
          // Flushing and closing also run after a failed write; a failed close turns the share
          // into plain text.
          if (out != null) {
            try {
              out.flush()
              out.close()
            } catch (e: IOException) {
              // Fall back to a plain text share
              mShareIntent!!.setType("plain/text")
            }
          }
        }
      }
      // Check whether we already provide a different share image
      // if not, add a share image to the intent
      val size = IssueSize(mibIssue.getIssueHeight(), mibIssue.getIssueWidth())

      // The scale factor fits the issue's size to the screen and is needed to parse the vertical.
      val scaleFactor = RenderUtils.calcScaleFactor(this.getResources().getDisplayMetrics(), size)
      // The index was checked above, so this lookup stays in range.
      var vert = mibIssue.getVerticalList()[mCurrentVertical]
      val mibRoot = mibIssue.getMIBPath()
      // Example: MIB root "/m" and link "v3" give "/m/verticals/v3/vertical.xml".
      val verticalPath = mibRoot + "/verticals/" + vert.getLink()
      var loadVertical: Vertical? = null
      // Only SAXException is caught; a vertical that fails with it leaves the share unchanged.
      try {
        loadVertical = VerticalParser.parse(verticalPath + "/" + "vertical.xml",
            this.getResources().getConfiguration().orientation, true, scaleFactor, mibIssue.getMIBPath(), mibIssue.getIssueGUID())
      } catch (e1: SAXException) {
        LogUtils.d(LOG_TAG, e1.message)
      }

      // A vertical that failed to parse above leaves the share extras unchanged.
      val vertical = loadVertical ?: return

      // A custom sharing URL is treated as a local file path and shared as a file.
      if (vertical.getVerticalCustomSharingURL() != null && !TextUtils.isEmpty(vertical.getVerticalCustomSharingURL()) && vertical.getVerticalCustomSharingURL().length > 0) {

        // Share the vertical's custom sharing file
        val vertCustomShareFile = java.io.File(vertical.getVerticalCustomSharingURL())

        // The custom file comes first in the stream list, followed by the screenshot.
        mFiles = ArrayList()
        mFiles!!.add(vertCustomShareFile)
        // The screenshot may be missing if it could not be written above.
        if (fScreenshotDestinationFile.exists()) {
          // Also share the screenshot of the vertical if there is one
          mFiles!!.add(fScreenshotDestinationFile)
        }

        // Each file becomes a URI of the kind the API level allows.
        mUris = java.util.ArrayList()
        for (fi in mFiles!!) {

          val u: Uri
          // FileProvider from Android N on, since file URIs shared with other apps throw there.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            u = FileProvider.getUriForFile(this, packageName + ".provider", fi)
          } else {
            u = Uri.fromFile(fi)
          }
          mUris!!.add(u)
        }
        addExtras.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)

      } else if (fScreenshotDestinationFile.exists()) {

        // Without a custom file the screenshot alone is shared.
        mUris = java.util.ArrayList()

        val u: Uri
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          u = FileProvider.getUriForFile(this, packageName + ".provider", fScreenshotDestinationFile)
        } else {
          u = Uri.fromFile(fScreenshotDestinationFile)
        }
        mUris!!.add(u)
        addExtras.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
      }


      vert = mibIssue.getVerticalList()[mCurrentVertical]

      // Set share subject
      val subject = vert.getName()
      // Brand and release date come from the issue, not the vertical.
      val brand = mibIssue.getBrand()
      val reldate = mibIssue.getReleasedAt()
      // Example: vertical "Cover", brand "B" and release "Spring" give "Cover from B, Spring";
      // without a release date only "Cover from B".
      addExtras.putString(Intent.EXTRA_SUBJECT, "$subject from $brand" + (if (reldate != null) ", " + reldate else ""))

      // Without a bound service there is no config, and the store link is shared.
      val config = mFulfillmentBinder?.service?.mAppConfig
      // Prefer the vertical's sharing URL, then the one from the app config
      if (vertical.getSharingURL() != null && vertical.getSharingURL().toString().length > 0) {
        // The vertical's own URL takes precedence over the config URL and the store link.
        addExtras.putString(Intent.EXTRA_TEXT, vertical.getSharingURL().toString())
      } else if (config != null && !TextUtils.isEmpty(config.sharingUrl) && config.sharingUrl!!.length > 0) {
        addExtras.putString(Intent.EXTRA_TEXT, config.sharingUrl)
      } else {
        // Fall back to the app's store link
        if (MIBUtils.isKindle()) {
          // MIBUtils.isKindle decides which store's app page becomes the text.
          addExtras.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName)
        } else {
          addExtras.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName)
        }
      }
      // Create intent from screenshot and subject title
      mShareIntent!!.replaceExtras(addExtras)
    }

  }

  /**
   * Creates a new Content fragment from a local MIB issue
   *
   * @param mibPath       Absolute path to local MIB
   * @param mibUrl        URL the MIB was requested from, if any
   * @param isSingleIssue Only read this one MIB
   */
  fun newContentFragmentFromMIB(mibPath: String?, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    // Start position -1 leaves any saved start position for this path untouched.
    newContentFragmentFromMIB(mibPath, -1, null, null, mibUrl, isSingleIssue, readMibBackwards)
  }

  /**
   * Open, so subclasses can change how a position-only open works.
   */
  open fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    newContentFragmentFromMIB(mibPath, startPosition, null, null, isSingleIssue, readMibBackwards)
  }

  /**
   * Forwards to the full version without a vertical or block.
   */
  fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    newContentFragmentFromMIB(mibPath, startPosition, null, null, mibUrl, false, readMibBackwards)

  }

  /**
   * Creates a new Content fragment from a local MIB issue and a Vertical to start reading
   *
   * @param mibPath       Absolute path to local MIB
   * @param startPosition Position to start reading at, or -1
   * @param verticalId    ID of a vertical to directly start with
   * @param blockId       ID of a block to directly start with
   */
  fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, verticalId: String?, blockId: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    // Forwards with no MIB URL.
    newContentFragmentFromMIB(mibPath, startPosition, verticalId, blockId, null, false, readMibBackwards)
  }

  /**
   * Removes the current reader and tracked verticals, clears screenshots, pops the Now Reading
   * entries, saves the start position, adds a new ContentFragment, turns the scrubber off, posts a
   * jump to the requested vertical or block and sets the back button.
   */
  fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, verticalId: String?, blockId: String?, mibUrl: String?,
                                isSingleIssue: Boolean, readMibBackwards: Boolean) {
    // Reading uses the full screen, under the toolbar.
    disableLayoutBehaviour()
    val fragment: Fragment?
    val transaction = getSupportFragmentManager().beginTransaction()

    // Only a ContentFragment under the Now Reading tag starts the removal.
    fragment = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title))
    val cf = fragment as? ContentFragment
    // Removing the verticals with the reader keeps their fragments from staying in the manager.
    if (cf != null) {
      transaction.remove(cf)
      for (w in mVerticalFragments!!) {
        val wf = w.get()
        if (wf != null) {
          transaction.remove(wf)
        }
      }
      mVerticalFragments!!.clear()

      ImageLoader.getInstance().clearMemoryCache()

      transaction.commit()
    }

    // Clear all cached vertical screenshots
    deleteVerticalScreenshots()

    // The inclusive pop clears every Now Reading entry, so the new fragment starts a clean stack.
    getSupportFragmentManager().popBackStack(getResources().getString(R.string.nowreading_title), FragmentManager.POP_BACK_STACK_INCLUSIVE)

    // A new transaction adds the fragment after the removal was committed.
    val newtransaction = getSupportFragmentManager().beginTransaction()

    // The position is stored under the MIB path in a separate preferences file for ContentFragment
    // to read; -1 stores nothing.
    if (startPosition != -1)
      getSharedPreferences(ContentFragment.Companion.START_POSITION_PREFERENCE, MODE_PRIVATE)
          .edit()
          .putInt(mibPath, startPosition)
          .apply()


    // The fragment gets the path, URL and reading direction through newInstance.
    val newFragment = ContentFragment.Companion.newInstance(mibPath, mibUrl, readMibBackwards)
    newtransaction.add(R.id.content_frame, newFragment, getResources().getString(R.string.nowreading_title))
    newtransaction.addToBackStack(getResources().getString(R.string.nowreading_title))
    newtransaction.commit()

    // Set Actionbar Background for MIBURL Vendors
    if (mibUrl != null) {
      // Issues opened from a URL reset the toolbar to the brand color.
      mActionBarDrawable.setColor(getResources().getColor(R.color.custom_actionbar_background_color))
    }

    // Turn scrubber off every time a new MIB is loaded
    val sEvent = ScrubberEvent()
    // Every new issue starts with the scrubber event "off".
    sEvent.mAction = "off"
    onEvent(sEvent)

    // Example: vertical "v12" and block "b4" give the jump path "/v12/b4".
    if (verticalId != null) {
      val jumpEvent = JumpEvent()
      jumpEvent.mPath = "/" + verticalId

      if (blockId != null) {
        jumpEvent.mPath = jumpEvent.mPath + "/" + blockId
      }

      // Posted sticky, so a fragment that registers later still receives it.
      EventBus.getDefault().postSticky(jumpEvent)
    }

    // Back button
    if (mibPath != null) {
      // Any open issue gets the back button.
      enableActionBackButton(true)
    }
    // Only the demo-style call with no path and start 0 turns the back button off; other calls
    // without a path leave it unchanged.
    if (mibPath == null && startPosition == 0 && verticalId == null && blockId == null && mibUrl == null) {
      enableActionBackButton(false)
    }
  }

  /**
   * Callback for Scrubber events; "on" shows the scrubber and the chrome
   *
   * @param event The Scrubber Event
   */
  fun onEvent(event: ScrubberEvent) {

    // Only "on", in any case, changes state here, by opening the scrubber, showing the action bar
    // and showing the system UI; other actions are left alone by this method.
    val actionBar = getSupportActionBar()
    val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
    // Each part is only shown if it is hidden, so repeated "on" events have no extra effect.
    if (event.mAction.equals("on", ignoreCase = true)) {
      if (scrubberDrawer != null && !scrubberDrawer.isOpened) {
        scrubberDrawer.animateOpen()
      }
      if (actionBar != null && !actionBar.isShowing()) {
        actionBar.show()
      }
      // The system UI is shown together with the action bar.
      if (!mSystemUiHider!!.isVisible()) {
        mSystemUiHider!!.show()
      }
    }
  }

  /**
   * Callback for {@link LongPressEvent} events
   *
   * @param event The LongPress Event
   */
  fun onEvent(event: LongPressEvent) {
    // Ignore long press when the chrome should stay hidden,
    // except for long presses on PDF images.
    if (!event.isPdfImageLongPress) {
      // Long presses on PDF images toggle chrome even in issues that hide it.
      if (shouldHideChrome()) {
        return
      }
    }

    // The toggle shows or hides scrubber and action bar together.
    toggleScrubberActionBar()
  }

  /**
   * Callback function for LoadNewMIB Events
   *
   * @param event The LoadNewMIB Event naming the MIB to open
   */

  fun onEventMainThread(event: LoadNewMIBEvent) {

    // An event without a path is ignored.
    if (event.mMIBPath != null) {
      // Only a true value is copied, so reading backwards stays on once set.
      if (event.mReadMibBackwards != false) {
        mReadMibBackwards = event.mReadMibBackwards
      }

      disableLayoutBehaviour()

      // A nonzero start vertical is opened by position and saved as the start position; 0 opens by
      // vertical and block id through a jump event. Example: 5 opens at vertical 5.
      if (event.mStartVertical != 0) {
        newContentFragmentFromMIB(event.mMIBPath!!, event.mStartVertical, event.mUrl, isSingleIssue, mReadMibBackwards)
      } else
        newContentFragmentFromMIB(event.mMIBPath, -1, event.mStartVerticalId, event.mStartBlockId, event.mUrl, isSingleIssue, mReadMibBackwards)

    }
  }

    /**
     * Inner class: it uses the activity's layout inflater. Items are (icon resource, title,
     * index).
     */
    open inner class DrawerListAdapter(context: Context, resource: Int, objects: List<Triple<Int, String, Int>>) : ArrayAdapter<Triple<Int, String, Int>>(
        context,
        resource,
        objects
    ) {
        /**
         * Reuses convertView when given and inflates the item layout otherwise.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // A null convertView means no recycled row is available.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.nav_drawer_item, null)
            }
            // The title is read as nullable, so a missing title shows as empty text.
            val drawerItem = getItem(position) as Triple<Int, String?, Int?>?

            // Set the text of the drawer item.
            val tnavigationdraweritemtitle = convertView!!.findViewById<View>(R.id.navigation_drawer_item_title) as TextView

            // Set the icon of the drawer item.
            val inavigationdraweritemicon = convertView.findViewById<View>(R.id.navigation_drawer_item_icon) as ImageView


            inavigationdraweritemicon.setImageResource(drawerItem!!.first)
            tnavigationdraweritemtitle.text = drawerItem.second
            // The title is also set as the view's tag, so callers can find the row by title.
            convertView.setTag(drawerItem.second)

            return convertView

        }
    }

    /**
     * CALLED ON MainThread:
     */
    fun onEventMainThread(event: LoadDemoMIBEvent) {
        // The demo is not opened in a finishing activity.
        if (!isFinishing) {
            // isDestroyed exists from API 17, so older versions check only isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed) {
                    return
                }
            }

            // The demo always opens in multi-issue mode here.
            showDemoMIB(false)
        }
    }

    /**
     * The destination is "section/action". Example: "toc/toggle" splits into ["toc", "toggle"].
     * Trailing empty parts are dropped, so "share/open/" works, while a leading slash leaves an
     * empty first part that matches nothing.
     */
    open fun onEvent(event: InternalLinkEvent) {
        val linkPath = event.mDestination
        // Only trailing empty parts are dropped, not empty parts in the middle.
        val paths = linkPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // The action goes on as a ScrubberEvent; here only "on" has an effect.
        if (paths.size > 1 && paths[0].equals("scrubber", ignoreCase = true)) {
            val scrubberEvent = ScrubberEvent()
            scrubberEvent.mAction = paths[1]
            this.onEvent(scrubberEvent)
        } else if (paths.size > 1 && paths[0].equals("share", ignoreCase = true)) {
            // "share/open" updates the share intent, then opens the system chooser with it.
            if (paths[1].equals("open", ignoreCase = true)) {
                updateShareIntent()
                this.startActivity(
                    Intent.createChooser(
                        mShareIntent, resources.getString(
                            R.string.shareactionprovider_share_with_application
                        )
                    )
                )
            }
        } else if (paths.size > 1 && paths[0].equals("toc", ignoreCase = true)) {
            // Open, close and toggle are compared without regard to case.
            val open = paths[1].equals("open", ignoreCase = true)
            val close = paths[1].equals("close", ignoreCase = true)
            var toggle = paths[1].equals("toggle", ignoreCase = true)
            val toc = supportFragmentManager.findFragmentByTag(TOC_TAG)

            // Open always shows the TOC; toggle shows it only when none is shown. Close, or toggle
            // with a TOC showing, removes it. Example: "toc/toggle" with the TOC showing removes
            // it.
            if (open || (!close && toggle && toc == null)) {
                val contentPagerFragment = supportFragmentManager.findFragmentByTag(
                    resources.getString(R.string.nowreading_title)
                ) as ContentFragment?
                val mibIssue = contentPagerFragment!!.mibIssue!!
                val tocHtml = mibIssue.getTOC()
                if (tocHtml != null) {
                    val tocDialogFragment = TableOfContentFragment.newInstance(
                        mibIssue
                    )
                    tocDialogFragment.show(supportFragmentManager, TOC_TAG)
                }
            } else if (toc != null) {
                // commitAllowingStateLoss lets the removal happen even after the state was saved.
                supportFragmentManager.beginTransaction().remove(toc).commitAllowingStateLoss()
            }
        } else if (paths.size > 1 && paths[0].equals("bookmarks", ignoreCase = true)) {
            // Bookmarks follow the same open, close and toggle rules as the TOC.
            val open = paths[1].equals("open", ignoreCase = true)
            val close = paths[1].equals("close", ignoreCase = true)
            var toggle = paths[1].equals("toggle", ignoreCase = true)
            val favorites = supportFragmentManager.findFragmentByTag(
                BOOKMARKS_TAG
            )

            // Fullscreen bookmarks go on the back stack, as in the options menu.
            if (open || (!close && toggle && favorites == null)) {
                val fd: DialogFragment = FavoritesDialog.newInstance()
                // The resource flag from onCreate picks the fullscreen or dialog form.
                if (mBookmarksFullscreen) {
                    val ft = supportFragmentManager.beginTransaction()
                    ft.add(fd, BOOKMARKS_TAG).addToBackStack(null).commit()
                } else {
                    fd.show(supportFragmentManager, BOOKMARKS_TAG)
                }
            } else if (favorites != null) {
                // The bookmarks fragment is found by BOOKMARKS_TAG in either form.
                supportFragmentManager.beginTransaction().remove(favorites).commitAllowingStateLoss()
            }
        } else if (paths.size > 1 && paths[0].equals("search", ignoreCase = true)) {
            // Search supports only "open".
            val open = paths[1].equals("open", ignoreCase = true)
            if (open) {
                val contentPagerFragment = supportFragmentManager.findFragmentByTag(
                    resources.getString(R.string.nowreading_title)
                ) as ContentFragment?
                val sdf = SearchTextFragment.newInstance(
                    contentPagerFragment!!.mibIssue,
                    contentPagerFragment.readMibBackwards
                )
                // The search dialog goes under SEARCH_TAG.
                sdf.show(supportFragmentManager, SEARCH_TAG)
            }
        }

    }

    /**
     * Stores the selected vertical and whether it is PDF content, then refreshes the share intent.
     */
    fun onEvent(event: VerticalSelectedEvent) {
        // The position is used as an index into the issue's vertical list.
        mCurrentVertical = event.mPosition
        // The PDF flag decides the share path and the share analytics.
        mPdfContent = event.isPdfContent
        // The share intent follows the vertical or page being read.
        onEvent(UpdateShareEvent())
    }

    /**
     * Audio events are forwarded to the retained player if it exists.
     */
    fun onEventMainThread(event: AudioPlaylistEvent) {
        if (mAudioPlaylistPlayer != null) {
            mAudioPlaylistPlayer!!.handleEvent(event)
        }
    }

    /**
     * The visibility is stored and the menu is rebuilt, so onPrepareOptionsMenu reads it.
     */
    fun onEventMainThread(event: ToggleMenuItemVisibilityEvent) {
        mMenuItemVisibility = event.visibility
        invalidateOptionsMenu()
    }

    /**
     * A new issue may support other actions, so the menu is rebuilt.
     */
    fun onEventMainThread(event: MIBIssueAvailableEvent) {
        invalidateOptionsMenu()
    }

    /**
     * Only an enabling logout event recreates the activity.
     */
    fun onEventMainThread(event: LogOutEvent) {
        if (event.enable) {
            recreate()
        }
    }

    /**
     * Handles the end of a decompress. Success either asks with a read-now dialog or opens the
     * issue directly; failure deletes the output and shows a toast. Subclasses of DecompressEvent
     * are ignored.
     */
    open fun onEventMainThread(event: DecompressEvent?) {
        // Events that are not done are ignored.
        if (event != null && event.javaClass == DecompressEvent::class.java && event.isDone) {
            val currentPath = event.mDecompressPath
            // Success needs a true result and a path.
            if (event.result && currentPath != null) {
                // demoMIBPath runs its getter, which lists the assets and shows a toast if the
                // demo folder is missing. The demo opens without the dialog.
                if (resources.getBoolean(R.bool.notify_decompress_complete) && currentPath != demoMIBPath) {
                    val title = R.string.read_now_title
                    val msg = R.string.read_now_message
                    ReadNowAlertDialogFragment
                        .newInstance(title, msg, currentPath)
                        .show(
                            supportFragmentManager,
                            null
                        )
                } else {
                    // Without the notify setting the issue opens at once.
                    newContentFragmentFromMIB(currentPath, isSingleIssue, false)
                }
            } else {
                // Clean up the decompress path when decompressing failed.
                if (currentPath != null) {
                    // A failed decompress deletes its output folder before the error toast.
                    val file = File(currentPath)
                    if (file.exists()) {
                        MIBUtils.deleteDir(file)
                    }
                }
                Toast.makeText(
                    applicationContext,
                    R.string.decompress_error_notification_message,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * A nested static dialog, so the system can recreate it from its arguments. Yes opens the
     * stored path in the hosting activity, no cancels.
     */
    class ReadNowAlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Title and message are string resource ids, and the path is the decompressed issue.
            val title = arguments!!.getInt(ARG_TITLE)
            val msg = arguments!!.getInt(ARG_MSG)
            val path = arguments!!.getString(ARG_PATH)
            val dialog = android.app.AlertDialog
                .Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(
                    android.R.string.yes,
                    { _, _ ->
                        val alvaVexActivity = activity as AlvaVexActivity
                        // The host must be an AlvaVexActivity; its single-issue setting is used.
                        alvaVexActivity.newContentFragmentFromMIB(path, alvaVexActivity.isSingleIssue, false)
                    }
                )
                .setNegativeButton(
                    android.R.string.no,
                    { dialog, _ -> dialog.cancel() }
                )
                .create()
            return dialog
        }

        companion object {
            private const val ARG_TITLE = "title"
            private const val ARG_MSG = "msg"
            private const val ARG_PATH = "path"
            /**
             * Everything is put in the arguments bundle, so a recreated dialog has it too.
             */
            fun newInstance(title: Int, msg: Int, path: String): ReadNowAlertDialogFragment {
                val args = Bundle().apply {
                    putInt(ARG_TITLE, title)
                    putInt(ARG_MSG, msg)
                    putString(ARG_PATH, path)
                }
                // The arguments are set before the fragment is added.
                return ReadNowAlertDialogFragment().apply { arguments = args }
            }
        }
    }

    /**
     * Called by the drawer with the PDF folder, name and last page before switching to the PDF
     * screen.
     */
    abstract fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int)

    /**
     * Called by the drawer with the HTML folder before switching to the HTML screen.
     */
    abstract fun htmlContentPath(contentPath: String)

    /**
     * The name is the fragment's tag (a string resource title), and the index comes from the
     * drawer item or is 0.
     */
    abstract fun switchVisibleFragment(name: String, index: Int)

    /**
     * Without a share provider nothing is refreshed.
     */
    fun onEvent(event: UpdateShareEvent) {
        if (mShareActionProvider != null) {
            updateShareIntent()
            // Setting the intent again gives the provider the new extras.
            mShareActionProvider!!.setShareIntent(mShareIntent!!)
        }
    }

    /**
     * Registers the connectivity receiver once when the event asks for it. The receiver
     * unregisters itself once a connection is present, and later events can register it again.
     */
    fun onEvent(event: NetworkConnectivityEvent) {
        // The flag prevents a second registration while the receiver is active.
        if (event.startBroadcastReceiver && !mNetworkReceiverRegistered) {
            registerReceiver(
                mOnNetworkConnectivityChanged,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            mNetworkReceiverRegistered = true
        }
    }

    /**
     * Subclasses decide how a SwitchFragmentEvent changes screens.
     */
    abstract fun onEventMainThread(event: SwitchFragmentEvent)

    /**
     * External intents are not handled by default.
     */
    override fun onExternalIntent(intent: Intent): Boolean {
        // false means links to outside targets are not handled here.
        return false
    }

    /**
     * Values here are shared by every instance of the activity and live as long as the process.
     */
    companion object {
        val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        val BOOKMARKS_TAG = "bookmarks"
        val TOC_TAG = "toc"
        val SEARCH_TAG = "search"
        val PLAYLIST_TAG = "playlist"
        @JvmField
        val LOG_TAG: String = AlvaVexActivity::class.java.simpleName
        /**
         * Keys for onSaveInstanceState and onCreate.
         */
        private val ACTION_BAR_VISIBLE_KEY = "actionBarVisible"
        private val SHARE_GOOGLEPLUS = "com.google.android.apps.plus"
        private val SHARE_TWITTER = "com.twitter.android"
        private val SHARE_FACEBOOK = "com.facebook.katana"
        /**
         * Preferences file that holds the consent flag.
         */
        val LOCAL_PREFERENCES = "localPreferences"
        val ALLOW_USER_DATA_COLLECTION_KEY = "allowUserDataCollection"
        /**
         * Preferences file for the ad counter.
         */
        val AD_PREFERENCE_FILE = "ad_preference_file"
        /**
         * Key of the counter of actions since the last interstitial.
         */
        val AD_PREFERENCE_FREQUENCY_AD_READ = "ad_frequency_ad_read"
        /**
         * Set in onCreate. showAdsInterstitialAd uses both with !!, so it needs an activity
         * created first.
         */
        @JvmField
        var mAdsSharedPreferences: SharedPreferences? = null
        @JvmField
        var mAdsPrefsEditor: SharedPreferences.Editor? = null
        val COMPRESS_PROGRESS_TAG = "compress_progress"
        private val ACTION_BAR_BACKGROUND_COLOR_KEY = "actionBarBackgroundColor"
        private val WAS_NAV_FRAGMENT_VISIBLE = "issueFragActive"
        /**
         * Set by initAdColonyInterstitialAd and needed with !! when an AdColony ad is requested.
         */
        @JvmField
        var mAdColonyListener: AdColonyInterstitialListener? = null
        /**
         * Set elsewhere during pull to refresh; it blocks the launch count in checkRateReviewPop
         * and is reset by onBackPressed.
         */
        @JvmField
        var PULLTOREFRESH_CALLED = false
        /**
         * Created by initAdMarvelInterstitialAd; the AdMarvel requests skip it while it is null.
         */
        @JvmField
        var mAdMarvelInterstitialAds: AdMarvelInterstitialAds? = null
        /**
         * Target parameters sent with each AdMarvel request, holding APP_VERSION.
         */
        @JvmField
        var mTargetParams: MutableMap<String, Any>? = null
        @JvmField
        var mAdMarvelPartnerId: String? = ""
        @JvmField
        var mAdMarvelInterstitialSiteID: String? = ""
        /**
         * Authority suffix in startPage's content URIs: package name, ".", then this value.
         */
        val PROVIDER_PACKAGE = "provider"
        /**
         * Key of the saved grid path.
         */
        private val GRID_CONTENT_PATH = "grid_content_path"
        /**
         * Tags of the retained fragments holding the workers.
         */
        private const val TAG_DECOMPRESSOR = "decompressor"
        private const val TAG_COMPRESSOR = "compressor"

        /**
         * Shared grid fragment counter, reset to 0 by removeGridFragment.
         */
        @JvmField
        var gridFragCount: Int = 0
        /**
         * Last selected page of the issues pager, shared by every activity instance.
         */
        @JvmField
        var pagerItemLastPos: Int = 0
        /**
         * The JvmStatic accessors give Java code static access to the shared pager position.
         */
        @JvmStatic
        fun getPagerItemLastPos(): Int = pagerItemLastPos
        @JvmStatic
        fun setPagerItemLastPos(position: Int) {
            pagerItemLastPos = position
        }

        //This flag decide log activity events.
        //it sets true when activity is visible and reset when activity is
        // not visible.
        var isMagActivityActive: Boolean = false
        /**
         * Set in onCreate from brand resources; enables the FCM lifecycle callbacks.
         */
        var isFcmPushEnabled: Boolean = false
        /**
         * Set in onCreate from brand resources; enables the GCM lifecycle callbacks.
         */
        var isPushEnabled: Boolean = false // True if this is push enabled
        /**
         * A static Context reference holds onto whatever was assigned here until it is replaced.
         * The application context is stored, so no activity is held.
         */
        @JvmField
        var mContext: Context? = null

        /**
         * Set in onCreate to the Now Reading title.
         */
        @JvmField
        var CONTENT_TAG: String = ""

        // True when the device manufacturer is Amazon.
        val isDeviceAmazon: Boolean
            get() = Build.MANUFACTURER.equals("amazon", ignoreCase = true)

        /**
         * Counts one more action in preferences. When the count reaches mInterstitialFrequency it
         * resets to 0 and requests an ad, from AdColony when both its ids are set, otherwise from
         * AdMarvel. Example: frequency 3 requests on the third call; frequency 0 never requests.
         */
        @JvmStatic
        fun showAdsInterstitialAd() {
            // The counter lives in preferences, so it carries over between launches.
            mAdsFrequencyCountRead = mAdsSharedPreferences!!.getInt(
                AD_PREFERENCE_FREQUENCY_AD_READ,
                0
            ) + 1
            mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, mAdsFrequencyCountRead)
            mAdsPrefsEditor!!.apply()
            mAdsPrefsEditor!!.commit()

            // A frequency of 0 turns interstitials off.
            if (mInterstitialFrequency != 0 && mInterstitialFrequency <= mAdsFrequencyCountRead) {
                // reset the frequency counter
                mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, 0)
                mAdsPrefsEditor!!.apply()
                mAdsPrefsEditor!!.commit()

                // AdColony is preferred whenever both its ids are set.
                if (mAdColonyAppId != null && mAdColonyZoneId != null) {
                    AdColony.requestInterstitial(mAdColonyZoneId!!, mAdColonyListener!!)
                }
                else if (mAdMarvelPartnerId != null && mAdMarvelInterstitialSiteID != null &&
                         mAdMarvelInterstitialAds != null) {
                    mAdMarvelInterstitialAds!!.requestNewInterstitialAd(
                        mContext,
                        mTargetParams,
                        mAdMarvelPartnerId,
                        mAdMarvelInterstitialSiteID
                    )
                }
            }
        }

        /**
         * The AdColony ids; both must be set for AdColony to be chosen.
         */
        @JvmField
        var mAdColonyAppId: String? = null
        @JvmField
        var mAdColonyZoneId: String? = null
        /**
         * The latest counter value, mirrored from preferences.
         */
        @JvmField
        var mAdsFrequencyCountRead = 0

        /**
         * Number of counted actions between interstitials; 0 turns them off.
         */
        @JvmField
        var mInterstitialFrequency = 0
    }

}
