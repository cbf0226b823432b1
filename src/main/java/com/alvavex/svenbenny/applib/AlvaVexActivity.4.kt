package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Messenger
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Collections
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

abstract class AlvaVexActivity: AppCompatActivity(),
        AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    var mShareActionProvider: AlvaVexShareActionProvider? = null
    var mShareMenuItem: MenuItem? = null
    var mShareIntent: Intent? = null
    var mSystemUiHider: SystemUiHider? = null


    lateinit var mDrawerLayout: DrawerLayout

    var mToolbar: Toolbar? = null
    var toolbarTitle: TextView? = null

    lateinit var mDrawerList: ListView

    internal var mAlertDialog: AlertDialog? = null

    internal var mBound = false

    var oncreateCalled = false

    var mAudioPlaylistPlayer: PlaylistPlayer? = null

    internal var mAdMarvelEnabled = false

    internal var mAdColonyEnabled = false

    var disableBackButton = false

    var isToolbarBackButtonVisible = false


    var mLogOutMenuItem: MenuItem? = null


    var mDrawerListAdapter: DrawerListAdapter? = null

    var isSingleIssue: Boolean = false

    // the favorite's Messenger
    var mFavoritesService: Messenger? = null

    var mMIBCompressor: MIBCompressor? = null
    var mMIBDecompressor: MIBDecompressor? = null

    /**
     * Returns true when any top-level menu fragment, looked up by its title string as the tag, is
     * currently visible. The issues fragment is checked first.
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
     * pullToRefreshView must already be initialised, or this throws.
     */
    fun enablePullTORefresh(enable: Boolean) {
        pullToRefreshView.setEnabled(enable)
    }

    /**
     * Removes the scrolling behaviour, so the refresh view no longer scrolls with the app bar.
     * enableLayoutBehaviour puts it back. Both require the view's parent to be a
     * CoordinatorLayout, or the cast throws.
     */
    fun disableLayoutBehaviour() {
        val mScrollingViewLayoutParams = pullToRefreshView.layoutParams
        (mScrollingViewLayoutParams as CoordinatorLayout.LayoutParams).setBehavior(null)
    }

    fun enableLayoutBehaviour() {
        val mScrollingViewLayoutParams = pullToRefreshView.layoutParams
        (mScrollingViewLayoutParams as CoordinatorLayout.LayoutParams).setBehavior(AppBarLayout.ScrollingViewBehavior())
    }

    /**
     * Records the requested state first, so isToolbarBackButtonVisible reflects the caller even
     * when the single-issue branch changes it.
     */
    fun enableActionBackButton(enableBackButton: Boolean) {
        isToolbarBackButtonVisible = enableBackButton
        // In single-issue mode the drawer is left alone, and only the non-material UI resets the
        // navigation icon. The back state is then forced back to false.
        if (!isSingleIssue) {

            if (enableBackButton) {
                toolbarTitle!!.setVisibility(View.GONE)
                supportActionBar!!.setDisplayShowTitleEnabled(false)
                // The non-material UI replaces the title with a custom "Issues" view. Tapping it
                // returns to the issues list and clears slideshow, clickable-area and HTML zip
                // state.
                if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
                    mToolbar!!.setNavigationIcon(null)
                    mDrawerToggle.setDrawerIndicatorEnabled(false)
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    supportActionBar!!.setDisplayShowHomeEnabled(false)
                    val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START)
                    val actionBarView = layoutInflater.inflate(R.layout.now_reading_text, null)
                    val nowReadingBack = actionBarView.findViewById<View>(R.id.now_reading_issues_title) as TextView
                    nowReadingBack.setText(R.string.issues_title)
                    nowReadingBack.setOnClickListener(View.OnClickListener {
                        val issueTitle = resources.getString(R.string.issues_title)
                        // Switches to the issues fragment before the playing video and page state
                        // are torn down.
                        switchVisibleFragment(issueTitle, 0)
                        pauseInlineVideo()
                        SlideShowObjectStateHandler.getInstance().clear()
                        ClickableAreaSingleton.getInstance().clearBlock()
                        PrefsHelper.writeUrl("html_zip_content_url", null)
                    })

                    supportActionBar!!.setCustomView(actionBarView, layoutParams)
                    supportActionBar!!.setDisplayShowCustomEnabled(true)
                } else {
                    mDrawerToggle.setDrawerIndicatorEnabled(false)
                    supportActionBar!!.setDisplayShowCustomEnabled(false)
                    handleToolBarBackClick()
                }
                // Locks the drawer while the back button is shown, so it can't be opened over the
                // reading view.
                setDrawerState(false)

            } else {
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
            if (!resources.getBoolean(R.bool.enable_material_design_ui)) {
                isToolbarBackButtonVisible = false
                showNavigationIconWithAppIcon()
                handleToolBarBackClick()
            }
        }
    }

    @Throws(IOException::class)
    fun copyMIBFromAssets(sourceMIB: String) {
        var from: InputStream? = null
        var to: FileOutputStream? = null
        try {
            from = assets.open(sourceMIB)
            // The copy keeps the same relative path as the asset, which is the path demoMIBPath
            // later looks for.
            val destinationFolder = File(filesDir, sourceMIB)
            // Creates the parent folders of the destination, so a nested asset path like
            // "demo/x.mib" can be written under filesDir.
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

    val demoMibFromAssets: String?
        get() {
            var demoMib: String? = null
            var mibPackages: Array<String>? = null
            try {
                mibPackages = assets.list("demo")
            } catch (e: IOException) {
                LogUtils.d(LOG_TAG, e.message)
            }

            // Throws if assets.list failed above, because mibPackages is still null here.
            var fileList = Arrays.asList(*mibPackages!!)
            // The list is sorted before fileList[0] is taken, so the comparator decides which
            // package is the demo issue.
            Collections.sort(fileList, AssetMibComparator(resources))
            var hasDemoPackage = false
            for (mib in fileList) {
                if ((mib as String).contains("demo"))
                    hasDemoPackage = true
            }
            // Any name containing "demo" only enables the result. The returned entry is the first
            // after sorting, which may not be the one that matched.
            demoMib = if (hasDemoPackage) "demo/" + fileList[0] else null
            return demoMib
        }

    override fun getFirstPageWithTag(tag: String): String? {
        // An empty or blank tag never matches and returns null without touching the grid.
        if (TextUtils.isEmpty(tag))
            return null
        val grid = GridAppContentSingleton.getInstance().appContent.grid

        // Returns the key of the first grid entry whose tags contain the tag. Which entry comes
        // first depends on the map's iteration order. Throws if the grid is null.
        for (entry in grid!!.entries){
            val pageInfo: PageInfo = entry.value
            if (pageInfo.tags?.contains(tag) == true)
            return entry.key
        }

        return null
    }

    override fun getGridContentDirectory(): File {
        // Throws if gridContentPath is still null, because File rejects a null path.
        return File(gridContentPath)
    }

    var gridContentPath: String? = null
    internal var gridContentFragment: Fragment? = null

    lateinit var alarmMgr: AlarmManager
    lateinit var mDrawerToggle: ActionBarDrawerToggle
    lateinit var mActionBarDrawable: ColorDrawable
    lateinit var pullToRefreshView: SwipeRefreshLayout

    var mHeaderView: View? = null

    companion object {
        @JvmField
        val LOG_TAG: String = AlvaVexActivity::class.java.simpleName
    }
}
