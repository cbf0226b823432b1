package com.alvavex.svenbenny.applib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Messenger
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.pkmmte.pkrss.Article
import java.io.File

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    lateinit var alarmMgr: AlarmManager
    lateinit var wakeAnalyticsPushIntent: PendingIntent

    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mDrawerList: ListView
    lateinit var mDrawerToggle: ActionBarDrawerToggle
    var mDrawerListAdapter: DrawerListAdapter? = null

    var mSystemUiHider: SystemUiHider? = null
    var mShareActionProvider: AlvaVexShareActionProvider? = null
    var mShareIntent: Intent? = null
    internal var mAlertDialog: AlertDialog? = null

    var mMIBDecompressor: MIBDecompressor? = null
    var mMIBCompressor: MIBCompressor? = null
    var mAudioPlaylistPlayer: PlaylistPlayer? = null

    var mToolbar: Toolbar? = null

    var mLogOutMenuItem: MenuItem? = null

    //This flag deciding to display toolbar back button
    var isToolbarBackButtonVisible = false

    var isArchiveFragment = false

    var isSingleIssue : Boolean = false

    // PullToRefresh
    lateinit var pullToRefreshView: SwipeRefreshLayout

    var disableBackButton = false
    internal var mBound = false

    open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    open var isFulfillmentServiceBound = false

    // Header content on the navigation drawer
    var mHeaderView: View? = null
    var toolbarTitle: TextView? = null

    internal var gridContentFragment: Fragment? = null
    var gridContentPath: String? = null
    // grid shared preferences
    private lateinit var gridSharedPreferences: SharedPreferences

    var mFavoritesService: Messenger? = null

    var oncreateCalled = false

    // Action bar color on the top
    lateinit var mActionBarDrawable: ColorDrawable

    internal var mAdColonyEnabled = false
    internal var mAdMarvelEnabled = false

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // With no action bar the scrubber is switched off; supportActionBar?.isShowing!! would
        // then throw if a system UI hider is set.
        if (hasFocus) {
            if (supportActionBar == null) {
                val e = ScrubberEvent()
                e.mAction = "off"
                onEvent(e)
            }
            // Match the system UI to the action bar's visibility
            if (mSystemUiHider != null) {
                if (supportActionBar?.isShowing!!) {
                    mSystemUiHider!!.show()
                } else {
                    mSystemUiHider!!.hide()
                }
            }
        }
    }

    /**
     * Nothing happens unless the fragment is visible. When it is, the removal is committed and the
     * back stack is popped once to undo the entry that startPage added, and the grid fragment
     * count is reset.
     */
    fun removeGridFragment(gridFragment: BaseFragment, backPage: Boolean) {
        if (gridFragment.isVisible) {
            if (backPage) {
                // Indices 2 and 3 of the stored transition style are used as the enter and exit
                // animations when going back.
                supportFragmentManager.beginTransaction().setCustomAnimations(GridAppContentSingleton.getInstance().transitionType[2], GridAppContentSingleton.getInstance().transitionType[3]).remove(gridFragment).commit()
            } else {
                supportFragmentManager.beginTransaction().remove(gridFragment).commit()
            }
            supportFragmentManager.popBackStack()
            gridFragCount = 0
        }
    }

    /**
     * The toggle is told the new lock mode and then re-synced so that the drawer indicator matches
     * the lock state.
     */
    fun setDrawerState(isEnabled: Boolean) {
        if (isEnabled) {
            this.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            this.mDrawerToggle!!.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            this.mDrawerToggle!!.syncState()
        } else {
            this.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            this.mDrawerToggle!!.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            this.mDrawerToggle!!.syncState()
        }
    }

    /**
     * @return Should we auto-hide chrome.
     */
    fun shouldHideChrome(): Boolean {
        // The cast throws if no ContentFragment is tagged with the now-reading title, and the !!
        // below throws if it has no issue loaded yet.
        val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment

        val mibIssue = fragment.getMibIssue()

        return mibIssue!!.navigationType == MIBIssue.NavigationType.LinksNoChrome
    }

    /**
     * The icon layout is measured unconstrained at its natural size and drawn into a bitmap,
     * because the toolbar navigation icon takes a drawable and not a view.
     */
    fun showNavigationIconWithAppIcon() {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.navigation_icon_view, null, false)
        val toolbarAppIcon = view.findViewById<ImageView>(R.id.toolbar_app_icon)

        toolbarAppIcon.setImageResource(R.drawable.app_icon)

        view.isDrawingCacheEnabled = true

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache(true)
        val bitmap = Bitmap.createBitmap(view.drawingCache)

        val drawable = BitmapDrawable(resources, bitmap)
        // The drawer indicator is turned off first; otherwise the toggle would keep showing its
        // own icon in place of this bitmap.
        mDrawerToggle!!.isDrawerIndicatorEnabled = false
        mToolbar!!.navigationIcon = drawable
        // Taps then go to handleToolBarBackClick and no longer open the drawer.
        mToolbar!!.setNavigationOnClickListener { view1 -> handleToolBarBackClick() }
    }

    //This method will launch pages
    fun startPage(pageId: String, transition: Int, article: Article?, type: String?): Boolean {
        val pageContentDirectory = getPageContentDirectory(pageId)

        // Remember the content directory of the first page started
        if (gridSharedPreferences!!.getString("FirstpageContentDirectory", null) == null) {
            val editor = gridSharedPreferences!!.edit()
            editor.putString("FirstpageContentDirectory", pageContentDirectory!!.toString())
            editor.commit()
        }

        // Try to retrieve page info for this page id
        val pageInfo = getPageInfo(pageId)
        // A missing page info aborts before any fragment or transaction is used, so the caller can
        // tell failure apart from a page that opened.
        if (pageInfo == null) {
            LogUtils.w(LOG_TAG, "startPage: Unable to get page info")
            return false
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        val pageType = pageInfo.pageType

        // An article takes precedence over the page type, so an article is always shown in an
        // ArticleGridPageFragment even for a PDF page.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(pageId, pageContentDirectory.toString(), transition, article)
        } else if ("GeckoPage" == pageType) {
            gridContentFragment = GridPageFragment.newInstance(pageId, pageContentDirectory.toString(), transition)
        } else if ("PDFPage" == pageType) {
            // PDF pages are handed to an external viewer instead of a fragment
            gridContentFragment = null

            val PDF_FILE_NAME: String
            PDF_FILE_NAME = pageInfo.pdfFileName!!

            // The file is resolved under the page's content directory, and its absolute path is
            // appended to the authority packageName + "." + PROVIDER_PACKAGE, so the URI only
            // opens if that provider serves this path layout.
            val file = File(pageContentDirectory, PDF_FILE_NAME)
            val path = Uri.parse(StringBuilder("content://").append(packageName).append(".").append(PROVIDER_PACKAGE).append(file.path).toString())
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(path, "application/pdf")
            // Read and write grants let the external viewer open the content URI; NO_HISTORY keeps
            // the viewer off the back stack once the user leaves it.
            val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.flags = flags
            // NEW_TASK is added after the flags are assigned, because assigning intent.flags
            // replaces every flag set before it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pm = packageManager
            // Without a PDF viewer installed the intent is dropped silently and the method still
            // returns true; setPdfToIssue(1) is only recorded when a viewer was actually started.
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent)
                GridAppContentSingleton.getInstance().setPdfToIssue(1)
            }
        }
        if (gridContentFragment != null) {
            GridAppContentSingleton.getInstance().setGridFragment(gridContentFragment)
            // A transition of 0 keeps the transition style stored by an earlier page; indices 2
            // and 3 of that style are the ones removeGridFragment uses when going back.
            if (transition != 0) {
                GridAppContentSingleton.getInstance().transitionType = PageTransition.getTransitionStyle(transition)
            }
            // The fragment is added and committed only when launched from the now-reading view;
            // for any other type the transaction is built but never committed.
            if (type == resources.getString(R.string.nowreading_title)) {
                // A local copy is taken because the mutable field cannot be smart-cast to
                // non-null.
                val gridContentFragment = this.gridContentFragment
                if (gridContentFragment != null) {
                    // Set animation
                    if (transition != 0) {
                        val transitionId = PageTransition.getTransitionStyle(transition)
                        fragmentTransaction.setCustomAnimations(transitionId[0], transitionId[1])
                    }
                    fragmentTransaction.add(R.id.content_frame, gridContentFragment, resources.getString(R.string.grid_content))
                }
                fragmentTransaction.addToBackStack(resources.getString(R.string.grid_content))
                fragmentTransaction.commit()
            }
        }
        return true
    }

    companion object {
        @JvmField
        var gridFragCount: Int = 0

        lateinit var LOG_TAG: String

        lateinit var PROVIDER_PACKAGE: String
    }

}
