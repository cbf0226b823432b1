/*
 * Shows one piece of content picked by intent extras: a PDF fragment, an HTML zip fragment, or a
 * grid of pages described by JSON files. For grid content, onCreate runs loadGridContent one
 * second later. That method parses grid.json into appContent, and startPage then looks up each
 * page id in the grid map, either stacking a page fragment under the "Grid" tag or sending a PDF
 * page to an external viewer. Link, internal-link and vertical-selection events arrive through the
 * EventBus registered in onCreate and feed the same navigation and share-intent code. Favorites
 * are added or removed by messages to a FavoritesService bound between onStart and onStop, while
 * favorite queries read that service's static instance.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.gson.GsonBuilder
import com.alvavex.designd.favorites.dialog.FavoritesDialog
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.InternalLinkEvent
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.nostra13.universalimageloader.core.ImageLoader
import com.pkmmte.pkrss.Article
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.Date
import org.apache.commons.io.IOUtils

/**
 * Reader Activity which is used to present content.
 */
class ContentReaderActivity :
    AppCompatActivity(),
    FavoriteCallbacks,
    SemblePageNavigator,
    ExternalLinkHandler,
    ShareActionProvider.OnShareTargetSelectedListener {

    // Page Fragment within grid content
    internal var gridContentFragment: Fragment? = null

    // Content path - where grid file and pages are located
    var contentPath: String? = null
    /**
     * File name from the FILE_NAME extra; it is only handed to the PDF fragment.
     */
    var contentName: String? = null
    /**
     * Start page from the FILE_PAGE_POS extra, defaulting to 0 when the extra is absent, so
     * onCreate always leaves a non-null Int here for the PDF branch's !! unwrap.
     */
    var pagePosition: Int? = 0

    /**
     * Chooses the branch in onCreate; only "pdf", "html" and "grid" load anything, and a null or
     * other value adds no content fragment.
     */
    var contentType: String? = null

    /**
     * Parsed grid.json, set by loadGridContent; getPageInfo and getFirstPageWithTag read it with
     * !!, so they need grid content to have been loaded first.
     */
    private var appContent: AppContent? = null
    /**
     * Set only by favoritesConnection; while it is null, favorite messages are skipped by the
     * ?.send calls.
     */
    private var favoritesServiceMessenger: Messenger? = null
    private var isFavoritesServiceBound = false

    /**
     * Assigned in onCreate from the "FontDirectory" preferences file; startPage records the first
     * page directory here.
     */
    private lateinit var gridSharedPreferences: SharedPreferences

    // ShareActionProvider to provide sharing intent
    var shareActionProvider: ShareActionProvider? = null
    /**
     * Found in onCreateOptionsMenu; the share provider is taken from this item.
     */
    var shareMenuItem: MenuItem? = null
    /**
     * Rebuilt as a new list on every pdfContentShareIntent call, so the share intent carries at
     * most one image.
     */
    private var mUris: ArrayList<Uri>? = null
    /**
     * Stays -1 until a VerticalSelectedEvent arrives; it names the thumbnail file and screenshot
     * used for sharing.
     */
    private var currentVertical = -1

    // Location of the grid content
    var gridContentPath: String? = null

    // Start of a grid page for this grid (relative to the grid.json location)
    var gridContentPageId: String? = null

    /**
     * One Gson instance with custom deserializers for Block, Date, Rect and Tags, used to parse
     * both grid.json and each page.json.
     */
    private val mGson = GsonBuilder()
        .registerTypeAdapter(Block::class.java, BlockDeserializer())
        .registerTypeAdapter(Date::class.java, DateTypeAdapter())
        .registerTypeAdapter(Rect::class.java, RectDeserializer())
        .registerTypeAdapter(Tags::class.java, TagsDeserializer())
        .create()

    /**
     * Created once on first use; pdfContentShareIntent swaps its extras in place, and the provider
     * is handed the same object again after each change.
     */
    val shareIntent: Intent by lazy {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply { type = "image/*" }
    }

    /**
     * Tracks the binding made in onStart, so that onStop unbinds only after a connection was
     * reported.
     */
    private val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder is wrapped so favorites can be sent as Message objects to the service's
            // handler.
            favoritesServiceMessenger = Messenger(service)
            isFavoritesServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing both fields makes later favorite sends no-ops until the service reconnects.
            favoritesServiceMessenger = null
            isFavoritesServiceBound = false
        }
    }

    /**
     * Get if bookmarks should be fullscreen or not.
     *
     * @return returns true if it should be.
     */
    private val bookmarksFullscreen: Boolean
        get() = resources.getBoolean(R.bool.bookmarks_fullscreen)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mib_reader)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            // The action bar starts hidden; toggleActionBar shows it on a long press.
            supportActionBar?.hide()
        }
        // Renderer setup runs before any content fragment is added below.
        RenderUtils.initRenderer(this)
        val intent = intent
        contentPath = intent.getStringExtra(FILE_PATH)
        contentName = intent.getStringExtra(FILE_NAME)
        pagePosition = intent.getIntExtra(FILE_PAGE_POS, 0)
        contentType = intent.getStringExtra(CONTENT_TYPE)
        // Static reference for other code; finish sets it back to null.
        instance = this
        ReviewerPreferences.getInstance(this)

        val decorView = window.decorView
        // The layout flags let content draw behind the system bars, and FLAG_FULLSCREEN hides the
        // status bar.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Registration lets the onEvent and onEventMainThread methods receive posts; onDestroy
        // unregisters.
        EventBus.getDefault().register(this)
        // Must be assigned before the grid branch runs, because startPage reads this lateinit
        // field.
        gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)

        // Kotlin's equals on a nullable String returns false for null, so a missing content-type
        // falls through every branch.
        if (contentType.equals("pdf")) {
            // Any back-stack entry already named with this tag is popped, inclusive, before the
            // fresh PDF fragment is added.
            supportFragmentManager.popBackStack(PDF_CONTENT_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.content,
                    ShowPdfContentFragment.newInstance(contentPath, contentName, pagePosition!!),
                    PDF_CONTENT_FRAGMENT_TAG
                )
                .commit()
        } else if (contentType.equals("html")) {
            // Same pattern as the PDF branch: drop a previous HTML entry, then add a new
            // ZipReaderFragment.
            supportFragmentManager.popBackStack(HTML_CONTENT_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction()
                .add(R.id.content, ZipReaderFragment.newInstance(contentPath), HTML_CONTENT_FRAGMENT_TAG)
                .commit()
        } else if (contentType.equals("grid")) {
            // On recreation the saved path and page id are restored; a fresh start uses
            // contentPath with no page id, so loadGridContent falls back to the grid's start page.
            if (savedInstanceState != null) {
                gridContentPath = savedInstanceState.getString(GRID_CONTENT_PATH)
                gridContentPageId = savedInstanceState.getString(GRID_CONTENT_PAGE_ID)
            } else {
                gridContentPath = contentPath
                gridContentPageId = null
            }
            // The Handler posts to the main thread, and the grid loads 1000 ms after onCreate;
            // appContent stays null until then.
            val handler = Handler()
            handler.postDelayed(Runnable {
                loadGridContent(
                    gridContentPath
                )
            }, 1000)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.mib_reader_menu, menu)

        // The menu is assumed non-null here; the share item must exist in mib_reader_menu for the
        // provider lookup.
        shareMenuItem = menu!!.findItem(R.id.shareActionItem)
        // Nullable cast, so a menu item without a ShareActionProvider leaves the field null and
        // sharing is not wired.
        shareActionProvider = MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider?
        pdfContentShareIntent()
        // The intent is prepared first, so the provider gets its current extras when it is
        // attached.
        if (shareActionProvider != null) {
            shareActionProvider?.setShareIntent(shareIntent)
            shareActionProvider?.setOnShareTargetSelectedListener(this)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Shared singletons and stored positions are cleared only when the activity is really
        // finishing, not when it is recreated for a configuration change such as rotation.
        if (!isChangingConfigurations) {
            ReviewerPreferences.verticalPositions.clear()
            ReviewerPreferences.getVerticalPositions().clear()
            ReviewerPreferences.removeVerticalPositions()
            AlvaVexSingletonManager.getInstance().clearAll()
            ClickableAreaSingleton.getInstance().clearBlock()
            SlideShowObjectStateHandler.getInstance().clear()
            // Stores null under the "html_zip_content_url" key.
            PrefsHelper.writeUrl("html_zip_content_url", null)
        }
    }

    /**
     * Delivered on the posting thread; it toggles the bar on a PDF image long press, or on any
     * long press when the issue does not hide chrome.
     */
    fun onEvent(event: LongPressEvent) {
        if (event.isPdfImageLongPress || !shouldHideChrome()) {
            toggleActionBar()
        }
    }

    /**
     * Runs on the main thread; it rebuilds the share screenshot for the newly selected vertical,
     * but only once the menu has created the provider.
     */
    fun onEventMainThread(event: VerticalSelectedEvent) {
        currentVertical = event.mPosition
        if (shareActionProvider != null) {
            pdfContentShareIntent()
            shareActionProvider?.setShareIntent(shareIntent)
        }
    }

    /**
     * Resolves the tag to the first grid page carrying it; an unknown tag is logged and ignored.
     */
    fun onEventMainThread(event: InternalLinkEvent) {
        val pageId = getFirstPageWithTag(event.pageTag)
        if (pageId == null) {
            LogUtils.d(TAG, "Unable to find page with tag: " + event.pageTag)
            return
        }

        startPage(pageId, event.transition, null, false)
    }

    /**
     * Only types -1 and 2 navigate; any other type is ignored. Both resolve the target through the
     * source page's link map, and only type -1 passes the article on to startPage.
     */
    fun onEventMainThread(event: LinkEvent) {
        var pageId: String? = null
        when (event.type) {
            // Link carrying an article
            -1 -> {
                val targetId = event.targetId
                val sourceId = event.sourcePageId
                if (targetId != null && sourceId != null) {
                    pageId = getPageId(targetId, sourceId)
                }
                if (pageId != null) {
                    startPage(pageId, event.transition, event.article, false)
                }
            }
            // Page link
            2 -> {
                val targetId = event.targetId
                val sourceId = event.sourcePageId
                if (targetId != null && sourceId != null) {
                    pageId = getPageId(targetId, sourceId)
                }
                if (pageId != null) {
                    startPage(pageId, event.transition, null, false)
                }
            }
        }
    }

    /**
     * Binding is repeated on every start; BIND_AUTO_CREATE starts the service if it is not
     * running.
     */
    override fun onStart() {
        super.onStart()
        val intent = Intent(applicationContext, FavoritesService::class.java)
        bindService(intent, favoritesConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinds only when a connection was reported, which pairs each onServiceConnected with one
     * unbind.
     */
    override fun onStop() {
        super.onStop()
        if (isFavoritesServiceBound) {
            unbindService(favoritesConnection)
        }
    }

    override fun onFavoriteAdded(
        issueID: String,
        verticalID: String,
        verticalName: String,
        verticalNum: Int,
        type: Int,
        issueContentType: String,
        isLocal: Boolean,
        readMibBackwards: Boolean,
        role: String?
    ) {
        // The message has no target handler of its own; the Messenger delivers it to the service.
        val msg = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)

        val dataBundle = Bundle()
        dataBundle.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        dataBundle.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        dataBundle.putString(FavoritesService.FAVORITE_NAME_KEY, verticalName)
        dataBundle.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        dataBundle.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        dataBundle.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        dataBundle.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        msg.data = dataBundle

        try {
            // With no connected messenger nothing is sent, and a RemoteException is dropped, so
            // the caller continues either way.
            favoritesServiceMessenger?.send(msg)
        } catch (e: RemoteException) {
            // Too bad... skipping adding this favorite to service
        }

        // Only favorites of type 2 post an AnalyticsEvent, with the issue and vertical ids as
        // parameters.
        if (type == 2) {
            // Gather analytics
            val event = AnalyticsEvent()
            event.mEventDescription = "Vertical Bookmarked"
            event.mParameters["issue"] = issueID
            event.mParameters["article"] = verticalID
            EventBus.getDefault().post(event)

        }
    }

    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        // Removal needs only the issue and vertical ids to identify the favorite.
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val dataBundle = Bundle()
        dataBundle.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        dataBundle.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        msg.data = dataBundle

        try {
            favoritesServiceMessenger?.send(msg)
        } catch (e: RemoteException) {
            // Too bad... skipping removing this favorite from service
        }

    }

    /**
     * Queries the service's static instance directly instead of messaging it, and answers false
     * when that instance is null.
     */
    override fun isIssueFavorite(issueID: String): Boolean {
        val service = FavoritesService.service
        return service?.isIssueFavorite(issueID) ?: false
    }

    /**
     * Same lookup as isIssueFavorite, narrowed to one vertical of the issue.
     */
    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        val service = FavoritesService.service
        return service?.isVerticalFavorite(issueID, verticalID) ?: false
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The bookmarks item is forced visible each time the menu is prepared.
        val bookmarksItem = menu!!.findItem(R.id.bookmarksActionItem)
        if (bookmarksItem != null) {
            bookmarksItem.isVisible = true
        }
        return super.onPrepareOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.bookmarksActionItem) {
            val fm = supportFragmentManager
            val df = FavoritesDialog.newInstance() as DialogFragment

            // A resource flag decides the style: fullscreen adds the dialog as a back-stack
            // fragment so Back removes it; otherwise it is shown as a normal dialog.
            if (bookmarksFullscreen) {
                // commitAllowingStateLoss lets the add go through even after the state has been
                // saved.
                fm.beginTransaction()
                    .add(df, BOOKMARKS_TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
            } else {
                df.show(fm, BOOKMARKS_TAG)
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // An open drawer takes Back first, and nothing else happens on that press.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            val fm = supportFragmentManager
            // Walks the stack from the top down: with 3 entries, entry 0 reads index 2 and entry 2
            // reads index 0.
            for (entry in 0 until fm.backStackEntryCount) {
                val backEntry = fm.getBackStackEntryAt(fm.backStackEntryCount - 1 - entry)
                // For each entry named with the grid_content string, the grid fragment found by
                // tag is removed and one pop is queued.
                if (backEntry.name == resources.getString(R.string.grid_content)) {
                    val gridFragment: GridPageFragment? = supportFragmentManager.findFragmentByTag(GRID_CONTENT_FRAGMENT_TAG) as GridPageFragment?
                    if (gridFragment != null) {
                        supportFragmentManager.beginTransaction().remove(gridFragment).commit()
                        supportFragmentManager.popBackStack()
                    }
                }
            }

            // Default Back handling runs after the loop in every non-drawer case.
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the grid location and current page, which onCreate reads back into the grid
        // branch.
        outState.putString(GRID_CONTENT_PATH, gridContentPath)
        outState.putString(GRID_CONTENT_PAGE_ID, gridContentPageId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns false for every intent.
     */
    override fun onExternalIntent(intent: Intent) = false

    /**
     * Load grid content into reader using Content Path.
     *
     * @param path Path to load.
     */
    private fun loadGridContent(path: String?) {
        // Stored so getGridContentDirectory and page lookups resolve against this path.
        gridContentPath = path
        val gridContentFile = File(gridContentPath, "grid.json")
        // Without grid.json the method returns quietly and appContent stays unset.
        if (!gridContentFile.exists()) {
            return
        }

        // Clears the whole FontDirectory file, including FirstpageContentDirectory, so the next
        // startPage records this grid's first page again.
        val prefs = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
        prefs.edit().apply {
            clear()
            commit()
        }

        var fileReader: FileReader? = null
        try {
            fileReader = FileReader(gridContentFile)
            appContent = mGson.fromJson(fileReader, AppContent::class.java)
            // A restored page id wins; otherwise the start page named in grid.json's appInfo is
            // opened. Either way isStartPage clears older grid entries.
            gridContentPageId?.let {
                startPage(it, 0, null, true)
            } ?: run {
                startPage(appContent!!.appInfo?.startPage!!, 0, null, true)
            }
        } catch (e: FileNotFoundException) {
            // Only a missing file is caught here.
            LogUtils.e(TAG, "Unable to load content ", e)
        } finally {
            // closeQuietly handles a reader that was never opened.
            IOUtils.closeQuietly(fileReader)
        }
    }

    private fun pdfContentShareIntent() {
        mUris = ArrayList()
        // Safe cast, so a missing or different fragment leaves the intent unchanged.
        val showPdfContentFragment: ShowPdfContentFragment? = supportFragmentManager.findFragmentByTag(PDF_CONTENT_FRAGMENT_TAG) as? ShowPdfContentFragment
        val items = Bundle()
        // A screenshot is built only while the PDF fragment is visible.
        if (showPdfContentFragment != null && showPdfContentFragment.isVisible()) {
            val pdfPath = showPdfContentFragment.pdfPath
            // Screenshots go in a "screenshots" folder under the PDF path, created on demand; if
            // mkdirs fails, the intent keeps its old extras.
            val screenShotPath = pdfPath + File.separator + "screenshots"
            val folder = File(screenShotPath)
            var success = true
            if (!folder.exists()) {
                success = folder.mkdirs()
            }

            if (success) {
                val verticalImagePath = showPdfContentFragment.pdfPath + "/thumbnails/" + currentVertical
                val finalImage = ImageLoader.getInstance().loadImageSync("file://" + verticalImagePath)
                val screenShotToShare = showPdfContentFragment.saveScreenShotToShare(finalImage, folder, currentVertical)
                val imageUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(this, this.packageName + ".provider", screenShotToShare)
                } else {
                    imageUri = Uri.fromFile(screenShotToShare)
                }

                mUris!!.add(imageUri)

                items.putString(Intent.EXTRA_SUBJECT, showPdfContentFragment.pdfName)
                items.putString(Intent.EXTRA_TEXT, "http://reader.example")
                items.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)

                // replaceExtras discards all earlier extras, so only this subject, text and image
                // stream remain.
                shareIntent.replaceExtras(items)
            }
        }
    }

    /**
     * Check and retrieve a page within grid content.
     */
    private fun startPage(pageId: String, transitionType: Int, article: Article?, isStartPage: Boolean): Boolean {
        // Recorded first, so the saved state and later reloads reopen this page.
        gridContentPageId = pageId
        val pageDir = getPageContentDirectory(pageId)
        // Adding the firstpage directory to sharedPrefences
        if (gridSharedPreferences.getString("FirstpageContentDirectory", null) == null) {
            val sharedPrefsEditor = gridSharedPreferences.edit()
            sharedPrefsEditor.putString("FirstpageContentDirectory", pageDir.toString())
            sharedPrefsEditor.commit()
        }

        val pageInfo = getPageInfo(pageId)
        // An unknown page id adds nothing and returns false.
        if (pageInfo == null) {
            LogUtils.w(TAG, "startPage: Unable to get page info")
            return false
        }
        val pageType = pageInfo.pageType
        // A supplied article takes precedence over the page type.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(pageId, pageDir.toString(), transitionType, article)
        } else if ("GeckoPage" == pageType) {
            gridContentFragment = GridPageFragment.newInstance(pageId, pageDir.toString(), transitionType)
        } else if ("PDFPage" == pageType) {
            // PDF pages are handed to an external viewer instead of a fragment
            gridContentFragment = null
            val pdfFileName = pageInfo.pdfFileName!!
            val pdfFilePath = File(pageDir, pdfFileName)
            val myUriData = Uri.parse("content://" + this.packageName + "." + PROVIDER_PACKAGE + pdfFilePath.path)
            val intent = Intent("android.intent.action.VIEW")
            intent.setDataAndType(myUriData, "application/pdf")
            // NO_HISTORY keeps the viewer off the back stack, and the grant flags give the viewer
            // access to the content URI.
            val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.flags = flags
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The viewer is started only if some activity can handle the intent; otherwise nothing
            // happens.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }

        if (gridContentFragment != null) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            // Type 0 keeps the default animation. Otherwise indices 0 and 1 animate this add, and
            // the whole style array is stored for removeGridFragment, which plays indices 2 and 3
            // on back.
            if (transitionType != 0) {
                val transitionStyle = PageTransition.getTransitionStyle(transitionType)
                ft.setCustomAnimations(transitionStyle[0], transitionStyle[1])
                GridAppContentSingleton.getInstance().transitionType = PageTransition.getTransitionStyle(transitionType)
            }
            if (isStartPage) {
                // Goes down the stack; each entry named with the grid_content string queues a pop
                // of the GRID_CONTENT_FRAGMENT_TAG entries, inclusive.
                for (entry in fm.backStackEntryCount downTo 1) {
                    val backEntry = fm.getBackStackEntryAt(entry - 1)
                    if (backEntry.name == resources.getString(R.string.grid_content)) {
                        fm.popBackStack(GRID_CONTENT_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            }
            // Added rather than replaced, so earlier pages stay underneath; the "Grid" back-stack
            // name lets later pops remove it.
            ft.add(R.id.content, gridContentFragment!!, GRID_CONTENT_FRAGMENT_TAG).addToBackStack(GRID_CONTENT_FRAGMENT_TAG).commitAllowingStateLoss()
        }
        // Returns true for PDF pages too, whether or not a viewer was started.
        return true
    }

    /**
     * Get Page Info using a Page Id
     *
     * @param pageId Id to get page info from.
     * @return The page info.
     */
    override fun getPageInfo(pageId: String): PageInfo? {
        // Null when grid.json has no grid map or the id is not in it.
        if (appContent!!.grid == null) {
            return null
        }
        return appContent!!.grid!![pageId]
    }

    /**
     * Get Page ID using link block Id and Page Id
     *
     * @param linkId         Link Id.
     * @param sourcePageId   Id of the page holding the link.
     * @return The page id.
     */
    override fun getPageId(linkId: String, sourcePageId: String): String? {
        // Two lookups: the source page's links map, keyed by link id, gives the target. For
        // example, links {"b1":"p7"} on p3 makes getPageId("b1","p3") return "p7"; a missing page
        // or key gives null.
        return getPageInfo(sourcePageId)?.links?.get(linkId)
    }

    /**
     * Get Page Content Directory using Page Id.
     *
     * @param pageId Id to get content directory from.
     * @return The File in the content directory.
     */
    override fun getPageContentDirectory(pageId: String): File =
        File(getGridContentDirectory(), pageId)

    /**
     * Get Page using Page ID.
     *
     * @param pageId ID to get page content from.
     * @return The Page.
     */
    override fun getPage(pageId: String): Page? {
        // Each page lives at <gridContentPath>/<pageId>/page.json.
        val pageFile = File(getPageContentDirectory(pageId), "page.json")
        var fileReader: FileReader? = null
        var page: Page? = null

        try {
            fileReader = FileReader(pageFile)
            page = mGson.fromJson(fileReader, Page::class.java)
        } catch (e: FileNotFoundException) {
            // A missing page.json is logged and the method returns null.
            LogUtils.e(TAG, "getPage: Unable to find page.json", e)
        } finally {
            IOUtils.closeQuietly(fileReader)
        }

        return page
    }

    /**
     * Check if page has back link using page ID.
     *
     * @param pageId ID of the page to check against.
     * @return TRUE if it does have backlink.
     */
    override fun hasBackLink(pageId: String): Boolean {
        val pageInfo = getPageInfo(pageId)
        // PDF pages always report a back link without reading any file; other pages parse
        // page.json on every call and default to false.
        return if (pageInfo != null && "PDFPage" == pageInfo.pageType) {
            true
        } else getPage(pageId)?.hasBackLink() ?: false

    }

    override fun isPageAvailable(pageId: String): Boolean {
        // Checks only that page.json exists, without parsing it.
        val pagePrefs = File(getPageContentDirectory(pageId), "page.json")
        return pagePrefs.exists()
    }

    override fun getFirstPageWithTag(tag: String): String? {
        // A null or empty tag returns null right away.
        if (TextUtils.isEmpty(tag)) {
            return null
        }

        val grid = appContent!!.grid!!
        // Returns the first key, in the grid map's own order, whose tags contain the tag.
        for ((key, value) in grid) {
            val tags = value.tags
            if (tags != null && tags.contains(tag)) {
                return key
            }
        }

        return null
    }

    override fun getGridContentDirectory(): File {
        // Rooted at gridContentPath, which comes from contentPath or the saved state.
        return File(gridContentPath)
    }

    fun removeGridFragment(gridFragment: GridPageFragment, backPage: Boolean) {
        // A fragment that is not visible is left as it is.
        if (gridFragment.isVisible) {
            if (backPage) {
                // A back removal plays the stored exit animations, indices 2 and 3; if no
                // transition was ever stored, no remove transaction is made and only the pop below
                // runs.
                if (GridAppContentSingleton.getInstance().transitionType != null) {
                    val nextTransaction = supportFragmentManager.beginTransaction()
                    val transition = GridAppContentSingleton.getInstance().transitionType[2]
                    val exitTransition = GridAppContentSingleton.getInstance().transitionType[3]
                    nextTransaction.setCustomAnimations(transition, exitTransition).remove(gridFragment).commit()
                }
            } else {
                supportFragmentManager.beginTransaction().remove(gridFragment).commit()
            }

            // One pop per call, then gridFragCount is reset.
            supportFragmentManager.popBackStack()
            gridFragCount = 0
        }
    }

    override fun finish() {
        super.finish()
        // Clears the static reference that onCreate set.
        instance = null
    }

    /**
     * Toggles an action bar.
     */
    fun toggleActionBar() {
        // With a scrubber drawer, bar and drawer close together only when both are shown; any
        // other mix opens both. On open, the scrubber's selection is synced to the pager's current
        // page.
        val drawer: ScrubberDrawer? = findViewById(R.id.scrubber_drawer)
        if (drawer != null) {
            // Hide or show the action bar together with the scrubber
            if (supportActionBar!!.isShowing() && drawer.isOpened()) {
                drawer.animateClose()
                supportActionBar?.hide()
            } else {
                drawer.animateOpen()
                supportActionBar?.show()

                val viewPager: ViewPager? = findViewById(R.id.pager)
                if (viewPager != null) {
                    val curPage: ScrubberView? = findViewById(R.id.scrubber)
                    if (curPage != null) {
                        curPage.setSelection(viewPager.getCurrentItem())
                    }
                }
            }
        } else {
            // Without a drawer, the bar alone is toggled.
            if (supportActionBar!!.isShowing()) {
                supportActionBar?.hide()
            } else {
                supportActionBar?.show()
            }
        }
    }

    fun shouldHideChrome(): Boolean {
        // True only when a MibContentFragment tagged "mib-content-fragment" has an issue whose
        // navigation type is LinksNoChrome.
        val contentFragment = supportFragmentManager.findFragmentByTag("mib-content-fragment") as MibContentFragment?
        return contentFragment != null && contentFragment.mibIssue?.navigationType == MIBIssue.NavigationType.LinksNoChrome
    }

    override fun onShareTargetSelected(source: ShareActionProvider, intent: Intent): Boolean {
        return false
    }

    companion object {

        const val TAG = "ContentReaderActivity"

        const val BOOKMARKS_TAG = "bookmarks"
        /**
         * Set in onCreate and cleared in finish.
         */
        var instance: ContentReaderActivity? = null
        const val HTML_CONTENT_FRAGMENT_TAG = "html-content-fragment"
        const val GRID_CONTENT_FRAGMENT_TAG = "Grid"
        const val PDF_CONTENT_FRAGMENT_TAG = "pdf-content-fragment"
        const val GRID_CONTENT_PATH = "grid_content_path"
        const val GRID_CONTENT_PAGE_ID = "grid_content_page_id"
        /**
         * Part of the content authority that startPage builds for external PDF viewing.
         */
        const val PROVIDER_PACKAGE = "fileprovider"

        /**
         * Intent extra keys read in onCreate.
         */
        const val CONTENT_TYPE = "content-type"
        const val FILE_PATH = "file_path"
        const val FILE_NAME = "file_name"
        const val FILE_PAGE_POS = "file_page_pos"
        /**
         * Reset to 0 by removeGridFragment after each pop.
         */
        var gridFragCount: Int = 0
    }
}
