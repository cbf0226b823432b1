/*
 * Hosts the reader screen for one MIB issue: onCreate adds a MibContentFragment built from the
 * MIB_PATH extra under MIB_CONTENT_FRAGMENT_TAG, and most handlers later look that fragment up by
 * tag to reach its mibIssue. Events posted on the default EventBus (taps, long presses, scrubber,
 * internal links, vertical selection, audio) drive the action bar, the scrubber drawer, the
 * dialogs and the share intent. currentVertical is set by vertical selection and read by sharing
 * and analytics. Favorites are written as messages to a FavoritesService bound between onStart and
 * onStop, and read through that service's static reference, while a PlaylistPlayer kept in a
 * retained fragment survives recreation until back leaves the reader.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.alvavex.designd.favorites.dialog.FavoritesDialog
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.playlist.dialog.PlaylistDialog
import com.alvavex.designd.playlist.fragment.PlaylistFragment
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.designd.util.fragment.RetainFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.xml.sax.SAXException

/**
 * Implements the share-target listener so that picking a share target posts an analytics event,
 * and FavoriteCallbacks so that favorite changes and queries reach FavoritesService.
 */
class MibReaderActivity : AppCompatActivity(), ShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks {
    /// Files and URIs shared for the current vertical
    private var mUris: ArrayList<Uri>? = null
    /**
     * Both lists are rebuilt by updateShareIntent only when the current vertical has a custom
     * sharing URL or a cached screenshot, and only mUris is put into the share intent.
     */
    private var mFiles: ArrayList<File>? = null

    // Currently selected vertical
    private var currentVertical = -1

    /// Playlist player
    var audioPlaylistPlayer: PlaylistPlayer? = null

    /// Favorites service
    private var favoritesServiceMessenger: Messenger? = null

    /**
     * Set only by the connection callbacks below. onStop checks it so that unbindService is not
     * called before the service has connected.
     */
    private var isFavoritesServiceBound = false

    /// Share button
    var shareActionProvider: ShareActionProvider? = null
    /**
     * Assigned in onCreateOptionsMenu. Until the menu exists it is null, and vertical changes then
     * skip refreshing the provider.
     */
    var shareMenuItem: MenuItem? = null
    /**
     * One intent instance is reused for the whole activity. updateShareIntent swaps its extras and
     * changes its MIME type on some write failures, and the provider and the share chooser both
     * read this same object.
     */
    val shareIntent: Intent by lazy {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply { type = "image/*" }
    }

    // Favorites
    private val favoritesConnection: ServiceConnection = object : ServiceConnection {
        // Until this runs favoritesServiceMessenger is null, so onFavoriteAdded and
        // onFavoriteRemoved drop their messages through the safe call without any error.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            favoritesServiceMessenger = Messenger(service)
            isFavoritesServiceBound = true
        }

        // Clearing both fields makes later favorite messages no-ops until the service connects
        // again.
        override fun onServiceDisconnected(name: ComponentName) {
            favoritesServiceMessenger = null
            isFavoritesServiceBound = false
        }
    }

    /**
     * The order matters: the toolbar must be the support action bar before it is hidden. The
     * EventBus registration and the playlist player must exist before the content fragment starts
     * posting events.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is expected to provide toolbar, content, drawer_layout, issueViewFrame and
        // scrubber views. Later findViewById calls only null-check some of them.
        setContentView(R.layout.activity_mib_reader)

        setSupportActionBar(findViewById(R.id.toolbar))

        // Start with the action bar hidden
        supportActionBar?.hide()

        // Publishes this activity through the companion instance. finish clears it again, and a
        // recreated activity overwrites it here.
        instance = this

        // Set up the renderer
        RenderUtils.initRenderer(this)

        // Initialize the shared preferences engine
        ReviewerPreferences.getInstance(this)

        // The layout flags let content draw behind the system bars, and FLAG_FULLSCREEN also hides
        // the status bar, so the reader fills the screen while the action bar stays hidden.
        val decorView = window.decorView
        // Lay the content out behind the system bars.
        val uiOptions =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Registers before the content fragment is added, so events posted by that fragment reach
        // this activity. This greenrobot EventBus version finds the handlers below by the names
        // onEvent and onEventMainThread; onEventMainThread handlers run on the UI thread.
        EventBus.getDefault().register(this)

        // Start up the playlist player
        val playerFragment =
            RetainFragment.findOrCreateRetainFragment<PlaylistPlayer>(supportFragmentManager, PLAYLIST_PLAYER_TAG)
        // After a configuration change the retained fragment still holds the earlier player, so
        // audio keeps its state. A new player with AlvavexMediaPlayer.NO_ID is created only when
        // none was retained.
        audioPlaylistPlayer = playerFragment.retainObject
        if (audioPlaylistPlayer == null) {
            audioPlaylistPlayer = PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID)
            playerFragment.retainObject = audioPlaylistPlayer!!
        }

        // Let's delete any previous shared content generated
        deleteVerticalScreenshots()

        // Show the content fragment
        supportFragmentManager.popBackStack(MIB_CONTENT_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // First pops any existing content entry, then adds a fresh fragment and records it on the
        // back stack under the same tag. onBackPressed treats back-stack entry 0 as this content
        // fragment. If the launching intent lacks MIB_PATH, the !! throws.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.content, MibContentFragment.newInstance(intent.getStringExtra(MIB_PATH)!!),
                MIB_CONTENT_FRAGMENT_TAG
            )
            .addToBackStack(MIB_CONTENT_FRAGMENT_TAG)
            .commit()
    }

    /**
     * Returns quietly when external storage offers no cache dir. It deletes only the top-level
     * entries, and File.delete does not remove directories that still hold files.
     */
    private fun deleteVerticalScreenshots() {
        val appCacheDir = externalCacheDir ?: return
        if (appCacheDir.exists()) {
            val cacheFiles = appCacheDir.listFiles()
            for (cacheFile in cacheFiles) {
                cacheFile.delete()
            }
        }
    }

    /**
     * Only updates what getIntent returns. The content fragment created in onCreate is not rebuilt
     * for the new path.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Unregisters first so that no bus event reaches a destroyed activity.
     */
    public override fun onDestroy() {
        EventBus.getDefault().unregister(this)

        // During a rotation or other configuration change the shared singletons, saved vertical
        // positions and stored URL are kept for the recreated activity. They are cleared only on
        // real teardown.
        if (!isChangingConfigurations) {
            val pref = ReviewerPreferences.verticalPositions
            pref.clear()
            ReviewerPreferences.getVerticalPositions().clear()
            ReviewerPreferences.removeVerticalPositions()
            AlvaVexSingletonManager.getInstance().clearAll()
            ClickableAreaSingleton.getInstance().clearBlock()
            SlideShowObjectStateHandler.getInstance().clear()
            PrefsHelper.writeUrl("html_zip_content_url", null)
        }
        super.onDestroy()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Clears the static reference once the activity is finishing. onDestroy does not touch it.
     */
    public override fun finish() {
        super.finish()
        instance = null
    }

    /**
     * Each branch returns true to consume the click. Ids not matched here fall through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.bookmarksActionItem) {
            val fm = supportFragmentManager
            val dialog = FavoritesDialog.newInstance()

            // In fullscreen mode the dialog is added as a fragment with a back-stack entry, so
            // back pops it. commitAllowingStateLoss avoids an exception if this runs after the
            // state has been saved.
            if (this.bookmarksFullscreen) {
                // Add the dialog to the backstack for popping at the onBackPressed() method.
                fm.beginTransaction()
                    .add(dialog, BOOKMARKS_TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
            } else {
                dialog.show(fm, BOOKMARKS_TAG)
            }
            return true
        }
        if (item.itemId == R.id.tocActionItem) {
            val fm = supportFragmentManager
            // The non-null cast requires the content fragment to be present. If it is absent, the
            // click throws instead of doing nothing.
            val mibFragment =
                fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
            val issue = mibFragment.mibIssue
            val mibContents = issue?.toc

            // An issue without a table of contents shows nothing, but the click is still consumed.
            if (mibContents != null) {
                val newTocFragment = TableOfContentFragment.newInstance(issue)
                newTocFragment.show(fm, TOC_TAG)
            }
            return true
        }
        if (item.itemId == R.id.playlistActionItem) {
            // Both variants are handed the same retained player, so the playlist UI controls the
            // audio that is already playing.
            if (this.playlistFullscreen) {
                val playlistFragment = PlaylistFragment.newInstance()
                playlistFragment.player = audioPlaylistPlayer
                supportFragmentManager.beginTransaction()
                    .add(R.id.content, playlistFragment, PLAYLIST_TAG)
                    .addToBackStack(PLAYLIST_TAG)
                    .commit()
            } else {
                val dialog = PlaylistDialog.newInstance()
                dialog.player = audioPlaylistPlayer
                dialog.show(supportFragmentManager, PLAYLIST_TAG)
            }

            return true
        }
        if (item.itemId == R.id.searchActionItem) {
            val fm = supportFragmentManager
            val mibFragment =
                fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
            val tempDialog = SearchTextFragment.newInstance(mibFragment.mibIssue, false)
            tempDialog.show(fm, SEARCH_TAG)
            // Let's hide the chrome after making the selection
            EventBus.getDefault().post(LongPressEvent())

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Read from resources on every access, so resource qualifiers decide per device configuration
     * between a back-stack fragment and a floating dialog.
     */
    private val bookmarksFullscreen: Boolean
        get() = resources.getBoolean(R.bool.bookmarks_fullscreen)

    private val playlistFullscreen: Boolean
        get() = resources.getBoolean(R.bool.playlist_fullscreen)

    public override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not already running. The connection result
        // arrives asynchronously in favoritesConnection.
        bindService(
            Intent(applicationContext, FavoritesService::class.java), favoritesConnection,
            BIND_AUTO_CREATE
        )
    }

    public override fun onStop() {
        super.onStop()
        // The flag is not reset here, so a later onStop without a fresh connection still sees the
        // previous value.
        if (this.isFavoritesServiceBound) {
            unbindService(favoritesConnection)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.mib_reader_menu, menu)

        // Locate the share button
        shareMenuItem = menu.findItem(R.id.shareActionItem)
        // The provider can be null if the menu item defines none, and then sharing is wired up
        // only through internal links.
        shareActionProvider =
            MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider?
        this.updateShareIntent()
        if (shareActionProvider != null) {
            shareActionProvider!!.setShareIntent(shareIntent)
            shareActionProvider!!.setOnShareTargetSelectedListener(this)
        }
        return true
    }

    /**
     * Shows each of the four items only when the loaded issue supports that feature. With no
     * content fragment all four are hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val mibFragment =
            supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
        var tocEnabled = false
        var hasPlaylistMedia = false
        var bookmarksEnabled = false
        var searchEnable = false

        if (mibFragment != null) {
            // When the fragment exists but its issue has not loaded yet, it returns early and the
            // items keep their previous visibility.
            val mibIssue = mibFragment.mibIssue ?: return super.onPrepareOptionsMenu(menu)

            tocEnabled = mibIssue.hasTOC()
            hasPlaylistMedia = mibIssue.hasPlaylistMedia()
            bookmarksEnabled = mibIssue.isBookmarksEnabled
            searchEnable = mibIssue.isSearchEnable
        }

        val item = menu.findItem(R.id.tocActionItem)
        item?.isVisible = tocEnabled

        val item2 = menu.findItem(R.id.playlistActionItem)
        item2?.isVisible = hasPlaylistMedia

        val item3 = menu.findItem(R.id.bookmarksActionItem)
        item3?.isVisible = bookmarksEnabled

        val item4 = menu.findItem(R.id.searchActionItem)
        item4?.isVisible = searchEnable

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Only the issue and vertical ids, the name, the number, the type and the local flag are
     * packed into the message Bundle for the service.
     */
    override fun onFavoriteAdded(
        issueID: String, verticalID: String, verticalName: String,
        verticalNum: Int, type: Int, issueContentType: String, isLocal: Boolean,
        readMibBackwards: Boolean, role: String?
    ) {
        // Tell the database to add the bookmark too
        val msg = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)

        val data = Bundle()

        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        data.putString(FavoritesService.FAVORITE_NAME_KEY, verticalName)
        data.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        data.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        data.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)

        msg.data = data

        try {
            // Sends nothing while the service is unbound. A RemoteException is swallowed, so a
            // failed delivery leaves no trace here.
            favoritesServiceMessenger?.send(msg)
        } catch (ignored: RemoteException) {
        }

        // Also send an analytics event when a vertical is bookmarked
        if (type == 2) {
            // Only favorites with type 2 produce the analytics event.
            val event = AnalyticsEvent()
            event.mEventDescription = "Vertical Bookmarked"
            event.mParameters["issue"] = issueID
            event.mParameters["article"] = verticalID

            EventBus.getDefault().post(event)
        }
    }

    /**
     * Removal is keyed only by issue and vertical id. It is subject to the same unbound and
     * RemoteException silence as adding.
     */
    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        // Tell the database to remove it too
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        msg.data = data
        try {
            favoritesServiceMessenger?.send(msg)
        } catch (ignored: RemoteException) {
        }
    }

    /**
     * Queries go through FavoritesService's static service reference rather than the messenger.
     * They answer false whenever no service instance is available.
     */
    override fun isIssueFavorite(issueID: String): Boolean {
        // Hit the database
        val service = FavoritesService.service
        return service?.isIssueFavorite(issueID) ?: false
    }

    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        // Hit the database
        val service = FavoritesService.service
        return service?.isVerticalFavorite(issueID, verticalID) ?: false
    }

    /**
     * Share button callback
     */
    override fun onShareTargetSelected(
        source: ShareActionProvider, intent: Intent
    ): Boolean {
        // The non-null cast requires the content fragment. Without a loaded issue no analytics
        // event is posted.
        val fm = supportFragmentManager
        val mibFragment =
            fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
        val issue = mibFragment.mibIssue

        if (issue != null) {
            val event = AnalyticsEvent()
            event.mEventDescription = "Article Shared"
            event.mParameters["issue"] = issue.issueGUID

            val list = issue.verticalList
            // The bounds check covers the -1 start value before any VerticalSelectedEvent. In that
            // case article is an empty string.
            val vertical =
                if (currentVertical >= 0 && currentVertical < list.size) list[currentVertical] else null
            event.mParameters["article"] = if (vertical != null) vertical.name else ""

            // Records the chosen target as a flattened component name, or null when the intent
            // names no component.
            event.mParameters["method"] =
                                if (intent.component != null) intent.component!!.flattenToShortString() else null

            EventBus.getDefault().post(event)
        }

        return false
    }

    /**
     * Does nothing unless an issue is loaded and currentVertical is within its vertical list. It
     * caches a JPEG screenshot of issueViewFrame, parses the vertical's XML for sharing settings,
     * then builds a fresh Bundle of stream, subject and text. That Bundle replaces all extras on
     * shareIntent. For example, currentVertical 3 uses <cache>/vertical_3.jpg and
     * <mibPath>/verticals/<link>/vertical.xml.
     */
    fun updateShareIntent() {
        val fm = supportFragmentManager
        val containerFragment =
            fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
        if (containerFragment != null) {
            val mibIssue = containerFragment.mibIssue
            if (mibIssue != null && currentVertical >= 0 && currentVertical <= mibIssue.verticalList.size - 1) {
                val broadcastIntent = Bundle()
                // The screenshot is keyed only by the vertical index, so each vertical is rendered
                // at most once per session.
                val screenshotFile = File(
                    externalCacheDir?.path + File.separator + "vertical_" + currentVertical + ".jpg"
                )

                var out: FileOutputStream? = null
                // An existing file is reused as-is. onCreate's cache cleanup is what keeps it from
                // being shared across launches.
                if (!screenshotFile.exists()) {
                    // Without the frame, the method returns and the previous extras stay on
                    // shareIntent.
                    val issueView = this.findViewById<FrameLayout>(R.id.issueViewFrame) ?: return
                    try {
                        // Bitmap.createBitmap throws IllegalArgumentException when the view has
                        // zero width or height, for example before layout. The catch below then
                        // returns without changing the extras.
                        val b = Bitmap.createBitmap(
                            issueView.width,
                            issueView.height, Bitmap.Config.ARGB_8888
                        )
                        // Create a canvas to render the vertical into
                        val c = Canvas(b)

                        // Layout the whole view
                        issueView.layout(
                            0, 0, issueView.width, issueView.height
                        )
                        // Draw the view into the bitmap
                        issueView.draw(c)
                        // The JPEG is written at quality 70. The stream is flushed and closed in
                        // the finally block.
                        out = FileOutputStream(screenshotFile)
                        // Store a jpeg representation of the bitmap
                        b.compress(Bitmap.CompressFormat.JPEG, 70, out)
                        // Schedules a normal layout and redraw after the forced layout used for
                        // capturing the view.
                        issueView.requestLayout()
                        issueView.invalidate()
                    } catch (ignored: IllegalArgumentException) {
                        // Returning here and in the OutOfMemoryError case skips all remaining
                        // steps, so the share intent keeps its earlier extras.
                        return
                    } catch (ignored: FileNotFoundException) {
                        // When the file cannot be opened, the method continues without a
                        // screenshot and changes the intent's MIME type.
                        shareIntent.type = "plain/text"
                    } catch (ignored: OutOfMemoryError) {
                        return
                    } finally {
                        // Closing runs even after a failed compress. An IOException here also
                        // changes the MIME type, but the rest of the method still runs.
                        if (out != null) {
                            try {
                                out.flush()
                                out.close()
                            } catch (_: IOException) {
                                shareIntent.type = "plain/text"
                            }
                        }
                    }
                }

                // Parse the current vertical for its sharing settings
                val issueSize = IssueSize(mibIssue.issueHeight, mibIssue.issueWidth)
                // The scale factor comes from the display metrics and the issue's width and
                // height, so the vertical is parsed at the size it is rendered.
                val renderFactor = RenderUtils.calcScaleFactor(resources.displayMetrics, issueSize)
                val broadcastVertical = mibIssue.verticalList[currentVertical]
                val broadcastFile = mibIssue.mibPath + "/verticals/" +
                        broadcastVertical.link + "/vertical.xml"

                var vertical: Vertical? = null

                try {
                    // Parses with the current orientation. On a SAXException vertical stays null,
                    // and the intent then gets only the subject, with no stream or text.
                    vertical = VerticalParser.parse(
                        broadcastFile,
                        resources.configuration.orientation, true,
                        renderFactor, mibIssue.mibPath, mibIssue.issueGUID
                    )
                } catch (ignored: SAXException) {
                }

                if (vertical != null) {
                    // The custom sharing URL is treated as a local file path. It is shared first,
                    // followed by the screenshot if one exists.
                    if (vertical.verticalCustomSharingURL != null && !TextUtils.isEmpty(
                            vertical.verticalCustomSharingURL
                        ) && vertical.verticalCustomSharingURL.isNotEmpty()
                    ) {
                        val p = File(vertical.verticalCustomSharingURL)

                        this.mFiles = ArrayList<File>()
                        mFiles!!.add(p)
                        if (screenshotFile.exists()) {
                            mFiles!!.add(screenshotFile)
                        }

                        this.mUris = ArrayList<Uri>()

                        for (file in mFiles.orEmpty()) {
                            // Create the URI from the media
                            val uri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                Uri.fromFile(file)
                            } else {
                                FileProvider.getUriForFile(this, this.packageName + ".provider", file)
                            }
                            mUris!!.add(uri)
                        }

                        // Pass the aggregated Uri's to the intent
                        broadcastIntent.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
                    } else if (screenshotFile.exists()) {
                        // With no custom sharing URL, the screenshot alone becomes the stream.
                        this.mUris = ArrayList<Uri>()

                        val uri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            Uri.fromFile(screenshotFile)
                        } else {
                            FileProvider.getUriForFile(this, this.packageName + ".provider", screenshotFile)
                        }
                        mUris!!.add(uri)

                        broadcastIntent.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
                    }
                }

                // Builds the subject, for example "Intro from Weekly, <releasedAt>", or "Intro
                // from Weekly" when releasedAt is null.
                val fromPath = broadcastVertical.name + " from " + mibIssue.brand +
                        if (mibIssue.releasedAt != null) ", " +
                                mibIssue.releasedAt else ""

                broadcastIntent.putString(
                    Intent.EXTRA_SUBJECT,
                    fromPath
                )
                // EXTRA_TEXT is set only when the vertical parsed. It carries the vertical's
                // sharing URL, or a fixed fallback text when that URL is null or empty.
                if (vertical != null) {
                    if (vertical.sharingURL != null && vertical.sharingURL.toString().isNotEmpty()) {
                        // Add the sharing url
                        broadcastIntent.putString(Intent.EXTRA_TEXT, vertical.sharingURL.toString())
                    } else {
                        broadcastIntent
                            .putString(Intent.EXTRA_TEXT, "http://reader.example")
                    }
                }
                // replaceExtras discards every earlier extra, so a stream from a previously shared
                // vertical is not carried over.
                shareIntent.replaceExtras(broadcastIntent)
            }
        }
    }

    /**
     * With a scrubber drawer, both are closed only when the bar is showing and the drawer is open.
     * Every other state opens both and syncs the scrubber to the pager's current page. Without a
     * drawer only the action bar is toggled.
     */
    private fun toggleScrubberActionBar() {
        val scrubberDrawer =
            findViewById<ScrubberDrawer?>(R.id.scrubber_drawer)

        if (scrubberDrawer != null) {
            // The !! relies on the support action bar set in onCreate.
            val actionBarVisible: Boolean = supportActionBar!!.isShowing
            if (actionBarVisible && scrubberDrawer.isOpened()) {
                scrubberDrawer.animateClose()
                supportActionBar?.hide()
            } else {
                scrubberDrawer.animateOpen()
                supportActionBar?.show()
                // Set the scrubber to match the current issue.
                val viewPager = findViewById<ViewPager?>(R.id.pager)
                if (viewPager != null) {
                    val scrubber = findViewById<ScrubberView?>(R.id.scrubber)
                    if (scrubber != null) {
                        // Keeps the scrubber's highlighted entry in step with the page shown when
                        // the chrome appears.
                        scrubber.setSelection(viewPager.getCurrentItem())
                    }
                }
            }
        } else {
            val actionBarVisible: Boolean = supportActionBar!!.isShowing
            if (actionBarVisible) {
                supportActionBar?.hide()
            } else {
                supportActionBar?.show()
            }
        }
    }

    /**
     * True only when the loaded issue uses LinksNoChrome navigation. A missing fragment or issue
     * gives false.
     */
    fun shouldHideChrome(): Boolean {
        val fm = supportFragmentManager
        val currentFragment =
            fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?

        if (currentFragment != null) {
            val issue = currentFragment.mibIssue
            return issue?.navigationType == MIBIssue.NavigationType.LinksNoChrome
        }
        return false
    }

    // Track which vertical is being viewed
    fun onEventMainThread(event: VerticalSelectedEvent) {
        // Stores the selected index for sharing and analytics. The share intent is refreshed only
        // once the provider exists, and otherwise onCreateOptionsMenu builds it.
        currentVertical = event.mPosition

        // Update the sharing vertical
        if (shareActionProvider != null) {
            updateShareIntent()
            // Hands the updated intent back to the provider so that it reflects the new extras.
            shareActionProvider!!.setShareIntent(shareIntent)
        }
    }

    // Toggle the scrubber bar when a user taps on the screen.
    fun onEvent(event: SingleTapEvent) {
        // No action
        if (shouldHideChrome()) {
            // Issues with LinksNoChrome navigation never show the chrome on taps.
            return
        }
        var longPressOnly: Boolean
        val scrubberOpen: Boolean
        val fm = supportFragmentManager
        val currentFragment =
            fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
        val drawer = findViewById<ScrubberDrawer?>(R.id.scrubber_drawer)

        if (drawer != null) {
            val actionBarVisible = supportActionBar?.isShowing ?: false
            val drawerOpen: Boolean = drawer.isOpened
            // The chrome counts as open if either the action bar or the drawer is showing. Without
            // a drawer it counts as closed even when the bar is visible.
            scrubberOpen = actionBarVisible || drawerOpen
        } else {
            scrubberOpen = false
        }

        val issue = currentFragment.mibIssue
        longPressOnly = issue?.longPressOnly ?: false

        // In long-press-only issues a tap can only close open chrome. For example, with
        // longPressOnly true and everything hidden, nothing happens, but with the bar showing the
        // tap hides it.
        if (!longPressOnly || scrubberOpen) {
            toggleScrubberActionBar()
        }
    }

    // Toggle the scrubber bar when a user long-presses on the screen.
    fun onEvent(event: LongPressEvent) {
        // No action
        if (shouldHideChrome()) {
            return
        }

        // Long presses always toggle, unless the issue hides chrome.
        toggleScrubberActionBar()
    }

    /**
     * Only the action "on" (case-insensitive) is handled. It opens the scrubber drawer, shows the
     * action bar if present, and opens the start navigation drawer. Every other action is ignored.
     */
    fun onEvent(event: ScrubberEvent) {
        val sa = actionBar
        val scrubberDrawer =
            findViewById<ScrubberDrawer?>(R.id.scrubber_drawer)

        if (event.mAction.equals("on", true)) {
            if (scrubberDrawer != null) {
                if (!scrubberDrawer.isOpened()) {
                    scrubberDrawer.animateOpen()
                }
            }
            if (sa != null) {
                if (!sa.isShowing()) {
                    sa.show()
                }
            }
            // Open the main menu drawer
            if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
                    GravityCompat.START
                )
            ) {
                // Requires drawer_layout in the layout. findViewById returns null otherwise, and
                // the call would throw.
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
            }
        }
    }

    /**
     * The player is null after back has destroyed it, and audio events are then dropped.
     */
    fun onEventMainThread(event: AudioPlaylistEvent) {
        if (audioPlaylistPlayer != null) {
            audioPlaylistPlayer!!.handleEvent(event)
        }
    }

    // Handle InternalLinkEvent
    fun onEvent(event: InternalLinkEvent) {
        // Splits destinations such as "toc/toggle" into ["toc", "toggle"] and drops trailing empty
        // parts. Each branch needs at least two parts, and the first part is compared
        // case-insensitively.
        val openActivityIndex = Regex("/").split(
            event
                .mDestination, 0
        ).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (openActivityIndex.size > 1 && openActivityIndex[0].equals("scrubber", true)) {
            val internalEvent = ScrubberEvent()
            internalEvent.mAction = openActivityIndex[1]
            // A "scrubber/on" link becomes a ScrubberEvent handled synchronously on this thread
            // rather than through the bus.
            this.onEvent(internalEvent)
        } else if (openActivityIndex.size > 1 && openActivityIndex[0].equals("share", true)) {
            if (openActivityIndex[1].equals("open", true)) {
                // Refreshes the extras first so that the chooser shares the current vertical.
                updateShareIntent()
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        this.resources.getString(R.string.shareactionprovider_share_with_application)
                    )
                )
            }
        } else if (openActivityIndex.size > 1 && openActivityIndex[0].equals("toc", true)) {
            val fm = supportFragmentManager

            // Check for existing instance
            var fragment = fm.findFragmentByTag(TOC_TAG)

            // Opens on "open", or on "toggle" while no TOC is shown. Any other action, including
            // "close" and a toggle while the TOC is shown, removes an existing TOC fragment.
            if (openActivityIndex[1].equals("open", true) ||
                (!openActivityIndex[1].equals("close", true) &&
                        openActivityIndex[1].equals("toggle", true) && fragment == null)
            ) {
                val mibFragment =
                    fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
                val issue = mibFragment.mibIssue
                val mibContents = issue?.toc

                // As with the menu item, an issue without a table of contents shows nothing.
                if (mibContents != null) {
                    val newTocFragment = TableOfContentFragment.newInstance(issue)
                    newTocFragment.show(fm, TOC_TAG)
                }
            } else if (fragment != null) {
                val tocFm = fm.beginTransaction()
                tocFm.remove(fragment)
                tocFm.commitAllowingStateLoss()
            }
        } else if (openActivityIndex.size > 1 && openActivityIndex[0].equals("bookmarks", true)) {
            val fm = supportFragmentManager

            // Check for existing instance
            val fragment = fm.findFragmentByTag(BOOKMARKS_TAG)

            // Uses the same open, toggle and close rules as the TOC branch, keyed by
            // BOOKMARKS_TAG.
            if (openActivityIndex[1].equals("open", true) ||
                (!openActivityIndex[1].equals("close", true) &&
                        openActivityIndex[1].equals("toggle", true) && fragment == null)
            ) {
                val dialog = FavoritesDialog.newInstance()

                // In fullscreen mode the dialog gets a back-stack entry so that onBackPressed can
                // pop it.
                if (this.bookmarksFullscreen) {
                    // Add the dialog to the backstack for popping at the onBackPressed() method.
                    fm.beginTransaction()
                        .add(dialog, BOOKMARKS_TAG)
                        .addToBackStack(null)
                        .commit()
                } else {
                    dialog.show(fm, BOOKMARKS_TAG)
                }
            } else if (fragment != null) {
                val tocFm = fm.beginTransaction()
                tocFm.remove(fragment)
                tocFm.commitAllowingStateLoss()
            }
        } else if (openActivityIndex.size > 1 && openActivityIndex[0].equals("search", true) &&
                openActivityIndex[1].equals("open", true)
            ) {
            // Search links support only "open". The non-null cast requires the content fragment to
            // be present.
            val fm = supportFragmentManager
            val mibFragment =
                fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
            val tempDialog = SearchTextFragment.newInstance(mibFragment.mibIssue, false)
            tempDialog.show(fm, SEARCH_TAG)
        }
    }

    /**
     * Back first closes an open navigation drawer. Otherwise it posts an "App Exit" analytics
     * event when the issue has a GUID, even if back only dismisses an overlay, and then handles
     * the back stack.
     */
    override fun onBackPressed() {
        // If the drawer is open, close it first and dismiss the event
        val mDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
        } else {
            // Fire the app exit analytics event
            val event = AnalyticsEvent()

            val fm = supportFragmentManager
            val mibFragment = fm.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
            val issue = mibFragment?.mibIssue

            if (issue?.issueGUID != null) {
                event.mParameters["issue"] = issue.issueGUID

                // Setup the name of the vertical
                val list = issue.verticalList
                val vertical =
                    if (currentVertical >= 0 && currentVertical < list.size) list[currentVertical] else null

                if (vertical != null) {
                    event.mParameters["article"] = vertical.name
                }

                event.mEventDescription = "App Exit"

                EventBus.getDefault().post(event)
            }

            // If a fragment is showing other than the issueView, dismiss it
            if (supportFragmentManager.backStackEntryCount > 1) {
                // Pops every entry above entry 0, the content fragment, without popping it. For
                // example, [content, playlist, bookmarks] becomes [content].
                supportFragmentManager.popBackStackImmediate(
                    supportFragmentManager.getBackStackEntryAt(0).id,
                    0
                )
            } else {
                // On the last level the player is destroyed and cleared before leaving, so audio
                // stops and later audio events are ignored.
                if (audioPlaylistPlayer != null) {
                    audioPlaylistPlayer!!.destroy()
                }
                audioPlaylistPlayer = null

                // Removes the content fragment's entry so that super.onBackPressed finishes the
                // activity instead of only popping the stack.
                supportFragmentManager.popBackStackImmediate()

                super.onBackPressed()
            }
        }
    }

    companion object {
        private const val TAG: String = "MibReaderActivity"

        // Fragment tags
        const val MIB_CONTENT_FRAGMENT_TAG = "mib-content-fragment"
        const val PLAYLIST_TAG = "playlist"
        /**
         * The retained fragment holding the PlaylistPlayer is found by this tag after recreation.
         */
        const val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        const val TOC_TAG = "toc"
        const val BOOKMARKS_TAG = "bookmarks"
        const val SEARCH_TAG = "search"

        /**
         * Intent extras
         */
        const val MIB_PATH: String = "mib-path"

        /**
         * Set in onCreate and cleared in finish. It points to the most recently created reader
         * activity.
         */
        var instance: MibReaderActivity? = null
    }
}
