/*
 * Shows the library list of issue folders under a header that holds a banner pager, a
 * featured-content card, a connection-pending view and an archive button. onCreateView and every
 * change to IssueManager's folderList end in displayData. displayData rebuilds the
 * LibraryViewAdapter and, once FulfillmentService supplies a Library, sets up the banners and
 * featured content. Archive button visibility comes from the issue folders under the external
 * downloads my_issues directory, and download completions, file deletions and EventBus events
 * update it again. The banner slideshow is one Runnable reposted on a main-looper Handler; pager
 * touches pause it and onDestroy stops it. Registrations are paired across the lifecycle: EventBus
 * and the folder observer in onCreate/onDestroy, the download service binding in onStart/onStop,
 * and the FileObserver in onResume/onPause.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import com.viewpagerindicator.CirclePageIndicator
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.NoSuchElementException

/**
 * Implements BannerViewPagerTouchListener so the banner pager can pause and resume the slideshow
 * through removeCallback and scheduleCallback.
 */
class LibraryViewFragment : Fragment(), BannerViewPager.BannerViewPagerTouchListener {

    /**
     * UI work from service callbacks, the file observer and the slideshow is posted here so it
     * runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private lateinit var mIssueGridView: ListView
    /**
     * A new instance replaces this on every displayData call; fragAdapter returns whichever one is
     * current.
     */
    private var mAdapter: LibraryViewAdapter? = null
    /**
     * Created in onCreate, started in onResume and stopped in onPause.
     */
    private lateinit var mFileObserver: FileObserver

    private var mBannerViewPager: BannerViewPager? = null
    private var mConnectingView: View? = null
    private var mEmptyListText: TextView? = null
    private var mFeaturedContentView: com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView? = null

    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    private var mSubscriptionText: TextView? = null
    private var mBannerFrame: View? = null
    private var mHeaderView: View? = null
    private var mBannerIndicator: CirclePageIndicator? = null

    private var mFeaturedContent: ProductInfo? = null

    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop removes the download
     * listener only while this is set.
     */
    private var mBound: Boolean = false
    private var mDownloadServiceBinder: DownloadBinder? = null

    private var mLoginPreferences: LoginPreferences? = null
    /**
     * Set by both onAttach overloads; the scroll listener casts it to AlvaVexActivity.
     */
    private var mActivity: Activity? = null

    /**
     * Taken from FulfillmentService in displayData and then kept; while it is null, banner and
     * featured setup is skipped and the connecting view keeps its inflated state.
     */
    private var mLibrary: Library? = null

    /**
     * Both at 0 means the banner images have not been measured yet, which makes initBanner start a
     * BannerSizeTask; the values survive recreation through the saved state.
     */
    private var mMaxBannerWidth: Int = 0
    private var mMaxBannerHeight: Int = 0

    // index to persist the last visible banner image
    private var mBannerPagerCurrentItem: Int = 0

    /**
     * Delay in milliseconds between banner slides. It starts from a resource value clamped to the
     * minimum, and a positive Library.banner_display_time then replaces it.
     */
    private var mBannerChangeInterval: Int = 0

    /**
     * Set once initBanner runs with a Library, so UpdateTopView does not call initBanner again.
     */
    private var isBannerInitialized: Boolean = false

    /**
     * Advances the pager one page, wrapping to the first page after the last, then reposts itself;
     * with 3 pages it goes 0, 1, 2, 0. The pager and its adapter must be set before it runs.
     */
    internal val mBannerSlideChange = object : Runnable {
        override fun run() {
            var position = mBannerViewPager!!.currentItem
            position = if (position >= mBannerViewPager!!.adapter!!.count - 1) {
                0
            } else {
                position + 1
            }
            mBannerViewPager!!.currentItem = position
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }

    /**
     * Registered on the download binder when the service connects. A completed download reveals
     * the archive button, posted to the main thread and skipped while the header views do not
     * exist.
     */
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {
            mHandler.post {
                if (mArchiveButtonLayout == null) {
                    return@post
                }

                if (mArchiveButtonView == null) {
                    return@post
                }

                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Connection for the binding made in onStart; the binder is kept so onStop can detach the same
     * listener.
     */
    private val mDownloadServiceConn = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mDownloadServiceBinder = null
            mBound = false
        }

    }

    /**
     * Runs whenever IssueManager's folder list changes: it recomputes whether the archive button
     * should show, then refreshes the list. Every branch of the runnable calls displayData exactly
     * once, either just before an early return or at its end.
     */
    private val mFolderDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            val runnable = Runnable {
                // Without a bound fulfillment service and its app config, the archive state is
                // left unchanged and only displayData runs.
                if (IssueManager.getInstance()!!.mFulfillmentBinder != null && IssueManager.getInstance()!!.isFulfillmentServiceBound) {
                    if (IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig != null) {
                        val is_preview_enabled =
                            IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled

                        val file = File(
                            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                                .absolutePath + File.separator + "my_issues" + File.separator
                        )

                        // Keeps each entry of my_issues that isIssueDownloaded accepts, passing
                        // the flags of the local product whose id names that folder. Example:
                        // folder my_issues/42 matches the product with id 42 and uses its preview,
                        // entitlement and vertical index; an unmatched folder uses false, false
                        // and 0.
                        val downloadedIssues = file.listFiles(FileFilter { pathname ->
                            var interactablePreviewEnable = false
                            var entitlement = false
                            var verticalIndex = 0

                            val localProducts = IssueManager.getInstance()?.localProducts
                            if (localProducts != null) {
                                for (productInfo in localProducts) {
                                    val folder =
                                        File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator + productInfo.id).absolutePath
                                    if (folder == pathname.absolutePath) {
                                        interactablePreviewEnable = productInfo.interactablePreviewEnable
                                        entitlement = productInfo.isEntitled
                                        verticalIndex = productInfo.verticalPreviewToIndex
                                        break
                                    }
                                }
                            }

                            MIBDownloadService.isIssueDownloaded(
                                pathname.absolutePath,
                                is_preview_enabled,
                                interactablePreviewEnable,
                                entitlement,
                                verticalIndex
                            )
                        })


                        // With OAuth enabled and a user role stored, the button shows only when
                        // ManageOAuth finds local issues in the filtered product list. Without
                        // OAuth, any downloaded issue shows it, and with none downloaded it hides.
                        if (downloadedIssues != null && downloadedIssues.isNotEmpty()) {
                            if (resources.getBoolean(R.bool.app_enable_oauth)
                                && mLoginPreferences?.oauthUserRole != null
                            ) {
                                val productList =
                                    IssueManager.getInstance()!!.productList.filteredData
                                if (ManageOAuth.getInstance(activity?.applicationContext)
                                        .getLocalIssues(productList) != null
                                ) {
                                    val localIssues: ArrayList<ProductInfo>? =
                                        ManageOAuth.getInstance(activity?.applicationContext)
                                            .getLocalIssues(productList)
                                    if (localIssues?.size!! > 0) {
                                        mArchiveButtonLayout?.visibility = View.VISIBLE
                                        mArchiveButtonView?.visibility = View.VISIBLE
                                        displayData()
                                        return@Runnable
                                    } else {
                                        hideArchiveLayout()
                                        displayData()
                                        return@Runnable
                                    }
                                } else {
                                    hideArchiveLayout()
                                    displayData()
                                    return@Runnable
                                }
                            } else {
                                mArchiveButtonLayout?.visibility = View.VISIBLE
                                mArchiveButtonView?.visibility = View.VISIBLE
                            }
                        } else {
                            hideArchiveLayout()
                        }
                    }
                }
                displayData()
            }

            val thread = Thread(runnable)
            thread.run()
        }
    }

    /**
     * Posts a purchase request for the current featured product; clicks do nothing while it is
     * null.
     */
    private val mFeaturedContentBuyClickListener = View.OnClickListener {
        if (mFeaturedContent != null) {
            EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
        }
    }

    /**
     * Context overload of onAttach; both overloads store the host as mActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // EventBus throws on a second register of the same object, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Restores the banner dimensions and page so a recreated fragment can skip measuring the
        // banners again.
        if (savedInstanceState != null) {
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }

        mBannerChangeInterval = mActivity!!.resources.getInteger(R.integer.banner_change_interval)
        // Example: a resource value of 200 ms becomes 500 ms.
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME) {
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME
        }

        val delPath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
            .absolutePath + File.separator + "my_issues" + File.separator
        // Watches only delete events in the my_issues directory. FileObserver delivers onEvent on
        // its own background thread, so the UI change is posted to mHandler.
        mFileObserver = object : FileObserver(delPath, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                if (event and FileObserver.DELETE == FileObserver.DELETE) {
                    // Skipped if FulfillmentService has no instance at the time of the delete.
                    val fService: FulfillmentService = FulfillmentService.service ?: return

                    // The emptiness check lists the service's storage path, not the watched
                    // directory; the archive hides only when that listing succeeds and is empty.
                    val storagePath = fService.storagePath
                    if (storagePath != null) {
                        val downloadedIssues = File(storagePath).listFiles()
                        if (downloadedIssues != null && downloadedIssues.isEmpty()) {
                            mHandler.post { hideArchiveLayout() }
                        }
                    }
                }
            }
        }

        // Paired with the unregister call in onDestroy.
        IssueManager.getInstance()!!.folderList.registerDataSetObserver(mFolderDataObserver)

        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val returnView = inflater.inflate(R.layout.folder_list_view, container, false)
        val rootView = returnView as ViewGroup

        run {
            mIssueGridView = rootView.findViewById<View>(R.id.store_library_folders) as ListView
            mEmptyListText = rootView.findViewById<View>(R.id.empty_list_text) as TextView
            // IssueManager sets the empty-list message text and decides whether it is shown.
            IssueManager.getInstance()!!.setEmptyListMessage(activity, mEmptyListText)

            if (IssueManager.getInstance()!!.isEmptyListMessageVisible) {
                mEmptyListText?.visibility = View.VISIBLE
            } else {
                mEmptyListText?.visibility = View.GONE
            }
        }

        val emptyView = rootView.findViewById<View>(R.id.empty_view_folders)

        // Besides pausing image loading, this listener toggles pull-to-refresh on the host
        // activity by scroll position.
        mIssueGridView.setOnScrollListener(ScrollListnerCustom())

        run {
            run {
                // Inflated without a parent because it is added below as a ListView header.
                val view = inflater.inflate(R.layout.issues_list_header, null, false)
                mHeaderView = view
                mConnectingView = view.findViewById(R.id.issue_connection_pending_frame)
                // If a Library was already loaded, the connection-pending frame is hidden right
                // away.
                if (mLibrary != null) {
                    mConnectingView?.visibility = View.GONE
                }
                mSubscriptionText = mHeaderView!!.findViewById<View>(R.id.featured_content_expire_date) as TextView
                mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
                mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
                mFeaturedContentView = mHeaderView!!.findViewById<View>(R.id.featured_content_view) as com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView

                // Asks the host to switch to the fragment titled with the archive string.
                mArchiveButtonView!!.setOnClickListener {
                    EventBus.getDefault().post(SwitchFragmentEvent(mActivity!!.resources.getString(R.string.archive_title)))
                }

                // Show or hide the archive layout depending on the downloaded issues
                val file = File(
                    activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                        .absolutePath + File.separator + "my_issues" + File.separator
                )
                // This first check uses IssueDownloadFilter, with all preview flags off and index
                // 0; the later checks in mFolderDataObserver use per-product flags.
                val downloadedIssues = file.listFiles(IssueDownloadFilter.INSTANCE)
                if (downloadedIssues != null && downloadedIssues.isNotEmpty()) {
                    // Same OAuth decision as in mFolderDataObserver, but without the displayData
                    // calls.
                    if (resources.getBoolean(R.bool.app_enable_oauth) && mLoginPreferences?.oauthUserRole != null) {
                        val productList = IssueManager.getInstance()!!.productList.filteredData
                        if (ManageOAuth.getInstance(activity?.applicationContext)
                                .getLocalIssues(productList) != null
                        ) {
                            val localIssues: ArrayList<ProductInfo>? =
                                ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(productList)
                            if (localIssues?.size!! > 0) {
                                mArchiveButtonLayout?.visibility = View.VISIBLE
                                mArchiveButtonView?.visibility = View.VISIBLE
                            } else {
                                hideArchiveLayout()
                            }
                        } else {
                            hideArchiveLayout()
                        }
                    } else {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    }
                } else {
                    hideArchiveLayout()
                }
            }
        }

        if (mHeaderView != null) {
            // Added before displayData sets the adapter, since addHeaderView after setAdapter
            // throws on older Android versions.
            mIssueGridView.addHeaderView(mHeaderView)
        }

        if (emptyView != null) {
            val emptyTextView = emptyView.findViewById<View>(R.id.empty_view_text_folders) as TextView

            val parentFragment = parentFragment
            // The text depends on whether the parent IssuesFragment has search open; a SearchEvent
            // updates it later.
            if (parentFragment != null && parentFragment is IssuesFragment && parentFragment.isSearchOpen) {
                emptyTextView.setText(R.string.issues_search_empty)
            } else {
                emptyTextView.setText(R.string.issues_search_default)
            }
        }

        // Fills the list and, if a Library is already known, the header.
        displayData()

        return returnView
    }

    /**
     * Runs banner setup if it is still pending. The featured product is rebound only when
     * IssueManager returns a different object from the one the view holds. Then it applies the
     * featured visibility rules and makes the header visible.
     */
    private fun UpdateTopView() {
        if (!isBannerInitialized) {
            initBanner()
        }

        if (mFeaturedContentView != null) {

            val featuredContent = IssueManager.getInstance()!!.featuredContent

            if (mFeaturedContentView!!.getProduct() !== featuredContent) {
                mFeaturedContentView!!.setProduct(featuredContent!!)
                mFeaturedContentView!!.onProductInfoChanged()
            }

            updateFeaturedContent()
        }
        setHeaderVisibility(View.VISIBLE)
    }




    /**
     * Rebuilds the adapter from IssueManager's current folder data on every call, taking the
     * column count from resources. The Library is fetched from FulfillmentService only until one
     * is found.
     */
    private fun displayData() {
        mAdapter = LibraryViewAdapter(mActivity!!, IssueManager.getInstance()!!.folderList.data)
        mAdapter!!.setNumColumns(mActivity!!.resources.getInteger(R.integer.library_grid_items))

        mIssueGridView.adapter = mAdapter

        val fulfillmentService = FulfillmentService.service
        if (mLibrary == null && fulfillmentService != null) {
            mLibrary = fulfillmentService.mLibrary
        }

        // initBanner sets isBannerInitialized here, so UpdateTopView does not run it a second
        // time.
        if (mLibrary != null) {
            initBanner()
            setFeaturedContent()
            UpdateTopView()
        }
    }

    /**
     * The archive button always hides. Its layout collapses only when the featured view exists but
     * is not visible and the subscription text is GONE.
     */
    private fun hideArchiveLayout() {
        if (mFeaturedContentView != null && mFeaturedContentView!!.visibility != View.VISIBLE && mSubscriptionText!!.visibility == View.GONE) {
            mArchiveButtonLayout!!.visibility = View.GONE
        }
        mArchiveButtonView!!.visibility = View.GONE
    }

    /**
     * Binds the banner pager and indicator from the header and, when a Library exists, shows the
     * banners or hides the pager. With unknown dimensions it measures the images in a
     * BannerSizeTask, but only with a network connection. With known dimensions it builds the
     * adapter directly, restores the saved page and restarts the slideshow.
     */
    private fun initBanner() {
        if (mHeaderView == null) {
            return
        }

        mBannerViewPager = mHeaderView!!.findViewById<View>(R.id.bannerView) as BannerViewPager
        mBannerIndicator = mHeaderView!!.findViewById<View>(R.id.bannerPagerIndicator) as CirclePageIndicator

        if (mBannerViewPager == null) {
            return
        }
        mBannerViewPager!!.setListener(this)

        if (mLibrary != null) {
            isBannerInitialized = true
            val interval = mLibrary!!.banner_display_time
            // A positive library display time replaces the interval as it is, without the minimum
            // applied in onCreate.
            if (interval > 0) {
                mBannerChangeInterval = interval
            }

            val banners = mLibrary!!.banners

            // The header becomes visible only when there are banners or featured content.
            if (banners.isNullOrEmpty() && !mLibrary!!.hasFeaturedContent()) {
                // Ignore
            } else {
                mHeaderView!!.visibility = View.VISIBLE
                mConnectingView?.visibility = View.GONE
            }
            if (banners != null && !banners.isEmpty()) {
                if (mMaxBannerHeight == 0) {
                    if (NetworkUtils.isConnectionAvailable(context!!)) {
                        BannerSizeTask().execute(*arrayOf(banners))
                    }
                } else {
                    val bannerViewAdapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
                    mBannerViewPager!!.adapter = bannerViewAdapter
                    if (mBannerPagerCurrentItem != 0) {
                        mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                    }
                    mHandler.removeCallbacks(mBannerSlideChange)
                    mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
                    mBannerViewPager!!.visibility = View.VISIBLE
                    // The indicator is shown only for more than one banner, and is attached to the
                    // pager only when it is visible.
                    if (banners.size > 1) {
                        mBannerIndicator!!.visibility = View.VISIBLE
                    }
                    if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                        mBannerIndicator!!.setViewPager(mBannerViewPager)
                    }
                }
            } else {
                // With no banners, the pager and indicator are hidden.
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
            }
        }


    }

    /**
     * Binds the featured product and hides the card in three cases: the Library is missing, it has
     * no featured content, or the featured type is subscription while any subscription is active.
     * Operator precedence groups the condition as A || B || (C && D).
     */
    private fun setFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.setProduct(mFeaturedContent!!)
            mFeaturedContentView!!.onProductInfoChanged()

            if (mLibrary == null || !mLibrary!!.hasFeaturedContent()
                || mLibrary!!.featuredContentType == "subscription" && !mLibrary!!.activeSubscriptionProducts.isEmpty()
            ) {
                mFeaturedContentView!!.visibility = View.GONE
            } else {
                mFeaturedContentView!!.visibility = View.VISIBLE
                setFeaturedContentVisibility()
                mConnectingView?.visibility = View.GONE
            }
        }
    }

    /**
     * Applies only when the language feature is on; the card stays visible only if the featured id
     * appears among the stored issue ids. Example: with ids 5 and 9 and featured id 9, the loop
     * sets GONE for 5, then VISIBLE for 9 and stops. With no stored ids, the card hides only when
     * the language setting is empty, otherwise it is left as it is.
     */
    private fun setFeaturedContentVisibility() {
        if (resources.getBoolean(R.bool.app_enable_language)) {
            if (mFeaturedContent != null && mFeaturedContentView != null) {
                val issuePreferences =
                    SharedPrefManager.getInstance(activity?.applicationContext!!).issueIds
                if (!issuePreferences.isNullOrEmpty()) {
                    for (issuePreference in issuePreferences) {
                        if (issuePreference.toLong() == mFeaturedContent?.id) {
                            mFeaturedContentView?.visibility = View.VISIBLE
                            break
                        } else {
                            mFeaturedContentView?.visibility = View.GONE
                        }
                    }
                } else {
                    if (SharedPrefManager.getInstance(activity?.applicationContext!!).isLanguageEmpty) {
                        mFeaturedContentView?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Needs mLibrary to be non-null; UpdateTopView reaches this only from displayData after a
     * Library was found.
     */
    private fun updateFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent

        // If there is no featured content to show leave
        if (mFeaturedContent == null) {
            return
        }

        // If for some reason there isn't a featured content view, leave
        if (mFeaturedContentView == null) {
            return
        }

        // If you're already subscribed to the featured product
        if (mLibrary!!.activeSubscriptionProducts.contains(mFeaturedContent!!.id)) {
            if (mFeaturedContent!!.type == 1) {
                mFeaturedContentView!!.visibility = View.GONE
            }
        } else {
            mFeaturedContentView!!.visibility = View.VISIBLE
            setFeaturedContentVisibility()
            mConnectingView?.visibility = View.GONE
        }
    }

    /**
     * Paired with stopWatching in onPause, so deletions are observed only while the fragment is
     * resumed.
     */
    override fun onResume() {
        super.onResume()
        mFileObserver.startWatching()
    }

    /**
     * Saved dimensions let initBanner skip measuring again after recreation; the page is saved
     * only when the pager was found.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        if (mBannerViewPager != null) {
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
        }
    }

    override fun onStart() {
        super.onStart()

        // Flags 0 bind without creating the service, so onServiceConnected fires only while
        // MIBDownloadService is already running.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java), mDownloadServiceConn, 0)
    }

    override fun onStop() {
        super.onStop()

        // The listener is detached only if the connection arrived; unbinding happens in every
        // case.
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
    }

    override fun onPause() {
        super.onPause()
        mFileObserver.stopWatching()
    }

    /**
     * Undoes the EventBus and folder observer registrations made in onCreate and stops the banner
     * slideshow.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

        mHandler.removeCallbacks(mBannerSlideChange)
        IssueManager.getInstance()!!.folderList.unregisterDataSetObserver(mFolderDataObserver)
    }

    /**
     * Pauses image loading during flings but not during ordinary scrolls, and enables the host's
     * pull-to-refresh only at the very top of the list.
     */
    inner class ScrollListnerCustom : PauseOnScrollListener(ImageLoader.getInstance(), false, true) {

        override fun onScroll(
            view: AbsListView?,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
            // Pull-to-refresh is on only when the first row is at index 0 and its top is at 0;
            // with no child views the top counts as 0. Example: a top of -12 after a slight scroll
            // disables it.
            if (firstVisibleItem == 0) {
                val firstChild = mIssueGridView.getChildAt(0)?.top ?: 0
                mIssueGridView.headerViewsCount
                // Needs a AlvaVexActivity as the host, or the cast throws.
                if (firstChild == 0) {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(true)
                } else {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(false)
                }
            } else {
                (mActivity as AlvaVexActivity).enablePullTORefresh(false)
            }
        }

        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }

    }

    /**
     * Returns the adapter from the latest displayData call, or null before the first call.
     */
    fun fragAdapter(): LibraryViewAdapter? {
        return mAdapter
    }

    /**
     * Deprecated Activity overload of onAttach; it sets mActivity the same way.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * Called by the banner pager's touch listener to stop the slideshow while the pager is
     * touched.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Resumes the slideshow after five intervals; with 500 ms that is 2500 ms.
     */
    override fun scheduleCallback() {
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    /**
     * Shows or hides the header parts together. The featured card and archive layout are shown
     * only for a featured product whose id is not -1. Apart from that case, the archive layout
     * follows the requested visibility unless it is already GONE, so a GONE layout is not reopened
     * by the last step.
     */
    fun setHeaderVisibility(visibility: Int) {
        val banners = mLibrary?.banners

        if (mBannerFrame != null && banners != null && !banners.isEmpty()) {
            mBannerFrame!!.visibility = visibility
            if (visibility == View.VISIBLE) {
                if (mConnectingView != null) {
                    mConnectingView!!.visibility = View.GONE
                }
            }
        }

        if (mFeaturedContentView != null) {
            if (visibility == View.VISIBLE) {
                if (mFeaturedContent != null && mFeaturedContent!!.id != -1L) {
                    mFeaturedContentView!!.visibility = visibility
                    mArchiveButtonLayout!!.visibility = visibility
                    setFeaturedContentVisibility()
                    if (mConnectingView != null) {
                        mConnectingView!!.visibility = View.GONE
                    }
                }
            } else {
                mFeaturedContentView!!.visibility = visibility
            }
        }

        if (mArchiveButtonLayout != null && mArchiveButtonLayout!!.visibility != View.GONE) {
            mArchiveButtonLayout!!.visibility = visibility
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    // Event Bus

    fun onEventMainThread(event: SearchEvent) {
        // EventBus delivers these onEventMainThread handlers on the main thread. This one updates
        // the empty text only when the fragment view exists.
        val recycleView = view
        if (recycleView != null) {
            val emptyTextView = recycleView.findViewById<View>(R.id.empty_view_text_folders) as TextView
            if (event.searchIsOpen) {
                emptyTextView.setText(R.string.issues_search_empty)
            } else {
                emptyTextView.setText(R.string.issues_search_default)
            }
        }
    }

    /**
     * When update is set and a featured product is bound, the card hides.
     */
    fun onEventMainThread(event: UpdateFeaturedContentEvent) {
        if (event.update) {
            if (mFeaturedContent != null && mFeaturedContentView != null) {
                if (mFeaturedContentView != null) {
                    mFeaturedContentView!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows the archive button only when showButton() returns 1; other values leave it unchanged.
     */
    fun onEventMainThread(event: ShowArchiveEvent) {
        if (mArchiveButtonLayout != null && mArchiveButtonView != null) {
            if (event.showButton() == 1) {
                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView!!.visibility = View.VISIBLE
            }
        }
    }

    fun onEventMainThread(event: RemoveIssuesEvent) {
        // Acts once and then resets the flag on the event object, so delivering the same instance
        // again does nothing. An empty or unreadable my_issues directory hides the archive.
        if (event.mRemoveIssuesButton == 1) {
            val filePath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath +
                File.separator + "my_issues"
            val myIssueFolder = File(filePath)
            val directory = myIssueFolder.listFiles()
            val isArchive = directory?.isEmpty() ?: true
            if (isArchive) {
                hideArchiveLayout()
            }
            event.mRemoveIssuesButton = 0
        }
    }

    fun onEventMainThread(event: IssuePreviewEvent) {
        // Removed first so a sticky copy is not delivered again later.
        EventBus.getDefault().removeStickyEvent(event)
        // Opens the preview dialog only for a count of 1 and then sets the count to 0, so the same
        // event object opens at most one dialog.
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val fragment = IssuePreviewFragment.newInstance(
                IssuePreviewAdapter.FILTER_ONLY_FOCUSED,
                event.mProduct!!.id,
                event.mProduct!!.type
            )
            fragment?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

    fun onEventMainThread(event: ShowLoaderForIssuesEvent) {
        if (event.show) {
            if (mConnectingView != null) {
                mConnectingView!!.visibility = View.VISIBLE
            }
        }
    }

    fun onEventMainThread(event: HideLoaderForIssuesEvent) {
        if (event.hide) {
            // The loader hides only once the list adapter holds at least one item.
            if (mConnectingView != null && mAdapter != null) {
                if (mAdapter!!.count > 0) {
                    mConnectingView!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Downloads every banner image off the main thread to find the banner dimensions, then builds
     * the banner adapter back on the main thread.
     */
    inner class BannerSizeTask : AsyncTask<List<Banner>, Any, Any>() {

        private lateinit var banners: List<Banner>
        private val bannerHeights = ArrayList<Int>()
        private var maxHeight: Int = 0
        private var maxWidth: Int = 0
        private val bannerDimensions = ArrayList<Int>()

        override fun doInBackground(vararg params: List<Banner>): Any {

            banners = params[0]

            val count = params[0].size

            try {
                // Any failure ends the loop and keeps the heights of images already read. The
                // width comes from each decoded image in turn, so the last one read wins, while
                // the height is the maximum over all of them.
                for (i in 0 until count) {
                    if (banners[i].image != null) {
                        val url = URL(banners[i].image)
                        val connection = url.openConnection()
                        val inputStream = connection.getInputStream()

                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        bannerHeights.add(bitmap.height)
                        maxWidth = bitmap.width
                    }
                }

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NoSuchElementException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, e.message)
            }

            // No banner image could be loaded
            maxHeight = if (bannerHeights.isEmpty()) 0 else Collections.max(bannerHeights)

            // The result is [width, height], or an empty list when either value is 0.
            if (maxWidth > 0 && maxHeight > 0) {
                bannerDimensions.add(0, maxWidth)
                bannerDimensions.add(1, maxHeight)
            }
            return bannerDimensions
        }

        override fun onPostExecute(bannerSizes: Any) {

            super.onPostExecute(bannerSizes)

            // Dimensions are stored even when the fragment is no longer added, so a later
            // initBanner reuses them.
            if ((bannerSizes as List<*>).size > 1) {
                mMaxBannerWidth = bannerSizes[0] as Int
                mMaxBannerHeight = bannerSizes[1] as Int

            }

            if (!isAdded) {
                return
            }

            // With an empty result, the adapter gets the previous dimensions, which may still be
            // 0.
            val bannerViewAdapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            mBannerViewPager!!.adapter = bannerViewAdapter
            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
            mBannerViewPager!!.visibility = View.VISIBLE

            if (banners.size > 1) {
                mBannerIndicator!!.visibility = View.VISIBLE
            }
            if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                mBannerIndicator!!.setViewPager(mBannerViewPager)
            }
        }
    }

    companion object {

        private val LOG_TAG = "LibraryViewFragment"

        // If the time of the banner display is set to too low a value, set it at least to 500 ms
        private val MINIMUM_BANNER_CHANGE_TIME = 500
    }
}
