/*
 * Shows the issue grid with a list header holding a timed banner carousel, a featured product card
 * and an archive button, and keeps their visibility in step with library data, search state and
 * issues on disk. getHeaderView inflates the header from a template choice, and onCreateView then
 * looks up the header's child views. The adapter data observer reruns banner setup, the featured
 * content update and the archive check on each full data-change notification. Banner sizes come
 * from a background download and are kept across recreation in the saved state, while a
 * main-thread Handler advances the pager. The archive button also reacts to a download-service
 * listener bound in onStart/onStop, a FileObserver active between onResume and onPause, and
 * EventBus events.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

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
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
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
 * The lint suppression covers the secondary title constructor below. The no-arg primary
 * constructor is also kept.
 */
@SuppressLint("ValidFragment")
class AllIssueFragment() : IssueGridViewFragment(),
        BannerViewPager.BannerViewPagerTouchListener {
    /**
     * get the title for the IssueFragment
     * @return the title of the current fragment
     */
    override fun getTitle(): String? {
        // The !! turns a null mTitle into a NullPointerException. In this class only the title
        // constructor assigns it.
        return mTitle!!
    }

    /** Override method where the adapter filter constraint should be returned
     * @return adapter filter constraint
     */
    override val constraint: Int?
        get() {
        // A fixed value, so this fragment's adapter always applies the grid issues filter.
        return IssueGridViewAdapter.FILTER_ISSUES_GRID
    }

    private var mBannerViewPager: BannerViewPager? = null
    private var mBannerIndicator: CirclePageIndicator? = null
    /**
     * Largest decoded banner height in pixels. It stays 0 until BannerLoadTask finishes or
     * onCreate restores it from saved state. While it is 0, initBanner starts a new download
     * instead of building the adapter.
     */
    private var mMaxBannerHeight: Int = 0
    private var mMaxBannerWidth: Int = 0
    /**
     * Delay in milliseconds between automatic slides. onCreate sets it from a resource, clamped to
     * at least 500, and initBanner may replace it with a positive library display time.
     */
    private var mBannerChangeInterval: Int = 0
    /**
     * Once true, the adapter observer reruns initBanner only while a pull-to-refresh is flagged.
     */
    private var isBannerInitialized: Boolean = false
    /**
     * Pager page restored from saved state. It is applied only when the adapter is built from
     * cached sizes.
     */
    private var mBannerPagerCurrentItem: Int = 0

    /**
     * Snapshot of IssueManager's featured product, refreshed in onCreateView and
     * updateFeaturedContent.
     */
    private var mFeaturedContent: ProductInfo? = null
    /**
     * Assigned only by getHeaderView. Every header lookup in onCreateView yields null while it is
     * null.
     */
    private var mHeaderView : View? = null
    private var mFeaturedContentView : FeaturedContentView? = null

    /**
     * Loading placeholder in the header. It is hidden as soon as banners or featured content are
     * shown.
     */
    private var mConnectingView: View? = null
    /**
     * Copied from the fulfillment service in initBanner or updateFeaturedContent. It stays null
     * until a service with a library exists.
     */
    private var mLibrary: Library? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    /**
     * True between onServiceConnected and onServiceDisconnected. onStop removes the download
     * listener only while it is true.
     */
    private var mBound = false
    private var mDownloadServiceBinder: DownloadBinder? = null
    private var mFileObserver: FileObserver? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mBannerFrame: View? = null
    /**
     * Assigned as the last step of onCreateView. A non-null value tells the adapter observer that
     * the views exist.
     */
    var fragView: View? = null
    private var mSubscriptionText : TextView? = null
    private var mEmptyListText: TextView? = null
    /**
     * Bound to the main looper, so everything posted here, including the slide runnable, runs on
     * the UI thread.
     */
    override var mHandler: Handler = Handler(Looper.getMainLooper())

    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {
            // Posting moves the visibility change onto the main thread, whatever thread delivers
            // onComplete.
            mHandler.post {
                // Before onCreateView both views are null, and the completed download then changes
                // nothing.
                if (mArchiveButtonLayout == null) return@post
                if (mArchiveButtonView == null) return@post
                mArchiveButtonLayout?.visibility = View.VISIBLE
                mArchiveButtonView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The archive button is always hidden. The shared layout is hidden only when the featured view
     * exists, is not visible, and the subscription text is GONE, so a visible featured card keeps
     * its container.
     */
    private fun hideArchiveLayout() {
        if (mFeaturedContentView != null &&
            mFeaturedContentView!!.visibility != View.VISIBLE &&
            mSubscriptionText!!.visibility == View.GONE) {
            mArchiveButtonLayout?.visibility = View.GONE
        }
        mArchiveButtonView?.visibility = View.GONE
    }

    /**
     * Receives the binder for the service bound in onStart. Binding uses flags 0, so the
     * connection arrives only if the service is already running.
     */
    private val mDownloadServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The cast assumes the service returns a DownloadBinder. The listener is registered
            // before mBound is set.
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The binder is dropped without removing the listener, and mBound stops onStop from
            // calling into it.
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    companion object {
        private const val LOG_TAG = "AllIssueFragment"
        private const val MINIMUM_BANNER_CHANGE_TIME = 500 //in milliseconds
    }

    //sets the title shown for this fragment
    constructor(title: String) : this() {
        mTitle = title
    }

    /**
     * Moves the pager forward one page, wrapping to the first page after the last one, and then
     * re-posts itself. It keeps running until removeCallbacks is called. With 3 banners: page 0
     * becomes 1, 1 becomes 2, and 2 becomes 0.
     */
    internal val mBannerSlideChange = object : Runnable {
        override fun run() {
            var currentItem: Int = mBannerViewPager!!.currentItem

            // With a single banner, count − 1 is 0, so the pager stays on page 0 on every tick.
            if (currentItem >= mBannerViewPager!!.adapter!!.count - 1) {
                currentItem = 0
            } else {
                currentItem += 1
            }

            mBannerViewPager!!.currentItem = currentItem
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }

    /**
     * Posts a purchase request for the current featured product. The click is ignored while none
     * is known.
     */
    private val mFeaturedContentBuyClickListener = View.OnClickListener {
        if (mFeaturedContent != null) {
            EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
        }
    }

    /**
     * initialize banner view pager and its values
     */
    private fun initBanner() {
        // Needs the inflated header. Before getHeaderView has run, nothing is initialized.
        val headerView = mHeaderView ?: return

        mBannerViewPager = headerView.findViewById<View>(R.id.bannerView) as? BannerViewPager
        mBannerIndicator = headerView.findViewById<View>(R.id.bannerPagerIndicator) as? CirclePageIndicator
        val bannerViewPager = mBannerViewPager ?: return

        // When no service exists, an earlier mLibrary value is kept.
        val fulfillmentService = FulfillmentService.getService()
        fulfillmentService?.run {
            this@AllIssueFragment.mLibrary = this.mLibrary
        }
        bannerViewPager.setListener(this@AllIssueFragment)

        // Without a library, isBannerInitialized stays false, so the adapter observer retries on
        // the next data change.
        if (mLibrary != null) {
            isBannerInitialized = true

            val time :Int = mLibrary!!.banner_display_time
            //only a positive display time replaces the configured interval
            if(time > 0) {
                mBannerChangeInterval = time
            }

            val banners: List<Banner>? = mLibrary!!.banners
            // The header is revealed and the loader hidden when the library has either banners or
            // featured content.
            if((banners != null && banners.isNotEmpty()) ||
                mLibrary!!.hasFeaturedContent()) {
                mHeaderView?.visibility = View.VISIBLE
                mConnectingView?.visibility = View.GONE
            }

            if (banners != null && banners.isNotEmpty()) {
                // A zero height means sizes are unknown, so the images are downloaded in the
                // background. Without a connection nothing is built and the pager stays as it was.
                if (mMaxBannerHeight == 0) {
                    if (NetworkUtils.isConnectionAvailable(context!!)) {
                        val bannerLoadTask = BannerLoadTask()
                        bannerLoadTask.execute(banners)
                    }
                } else {
                    // Sizes are already known from an earlier load or saved state, so the adapter
                    // is built immediately.
                    val bannerViewAdapter =
                        BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
                    mBannerViewPager!!.adapter = bannerViewAdapter
                    if (mBannerPagerCurrentItem != 0) {
                        mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                    }

                    // Removing the runnable before posting keeps a single slide timer queued, even
                    // though the observer calls initBanner repeatedly.
                    mHandler.removeCallbacks(mBannerSlideChange)
                    mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
                    mBannerViewPager!!.visibility = View.VISIBLE

                    // The indicator is attached only when visible. An indicator left visible by an
                    // earlier run is attached again.
                    if (banners.size > 1) {
                        mBannerIndicator!!.visibility = View.VISIBLE
                    }
                    if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                        mBannerIndicator!!.setViewPager(mBannerViewPager)
                    }
                }
            } else {
                // With no banners, both the pager and the indicator are hidden.
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
            }
        }
    }

    /**
     * layout inflated for issue fragment depending on template_type set for IssueManager
     * defaults to template_3
     */
    private fun layoutTemplate() : Int {
        val issueManager = IssueManager.instance!!

        // template_1, template_2 and template_4 share one layout. template_3 and any other value,
        // including null, use issues_list_header.
        val template_layout = when(issueManager.template_type) {
            "template_1" -> R.layout.issues_list_header_template_1
            "template_2" -> R.layout.issues_list_header_template_1
            "template_3" -> R.layout.issues_list_header
            "template_4" -> R.layout.issues_list_header_template_1
            else -> R.layout.issues_list_header
        }

        return template_layout
    }

    /**
     * Adapter data observer to initialize banner(if any) and featured product(if any) along with
     * the issues list.
     */
    private val mAdapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()

            // PULLTOREFRESH_CALLED is a shared flag on the activity class that forces banners to
            // reload after a refresh.
            if (!isBannerInitialized || AlvaVexActivity.PULLTOREFRESH_CALLED) {
                initBanner()
            }

            /**
             * [fragView] will be not null only for override method
             * [onCreateView] of this fragment be called. Only initialise featured content view
             * if the fragView is initialised.
             */
            fragView?.run {
                // The featured view is looked up lazily, in the header or else in the root view,
                // once onCreateView has run.
                if (mFeaturedContentView == null) {
                    mFeaturedContentView = (mHeaderView ?: this).findViewById<View>(R.id.featured_content_view) as? FeaturedContentView
                }
            }

            if (mFeaturedContentView != null) {
                val featuredProduct = IssueManager.instance!!.featuredContent
                // Identity comparison, so the product is reset only when IssueManager hands out a
                // different object.
                if (mFeaturedContentView!!.getProduct() !== featuredProduct) {
                    mFeaturedContentView!!.setProduct(featuredProduct)
                    mFeaturedContentView!!.onProductInfoChanged()
                }
                updateFeaturedContent()
            }

            // Shows the header on every data change, whatever the search state.
            setHeaderVisibility(View.VISIBLE)

            var binder: FulfillmentService.FulfillmentBinder
            var service: FulfillmentService? = null
            // The archive check needs the bound fulfillment service and its app config. Otherwise
            // the method stops here and the archive views keep their state.
            if (IssueManager.instance!!.mFulfillmentBinder != null) {
                binder = IssueManager.instance!!.mFulfillmentBinder!!
                if (IssueManager.instance!!.isFulfillmentServiceBound) {
                    service = binder.service
                }
            }
            if (service == null || service.mAppConfig == null) return

            val previewEnabled = service.mAppConfig!!.preview_enabled
            val  path: String = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
            // Accepts a folder when MIBDownloadService reports it downloaded. It uses the preview
            // and entitlement flags of the local product whose id names the folder, for example
            // my_issues/42 for product id 42. Unmatched folders use false, false and 0.
            val issueDownloadedFilter = object : FileFilter {
                override fun accept(file: File): Boolean {
                    val localProducts = IssueManager.instance!!.localProducts

                    var interactablePreviewEnable = false
                    var mIsEntitled = false
                    var verticalPreviewToIndex = 0
                    localProducts?.run {
                        iterator().forEach {
                            val issueFolderPath: String = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator + it.id).absolutePath
                            if (issueFolderPath == file.absolutePath) {
                                //product to download in my_issue folder, take the interactable_preview_enable, is_entitlement and vertical preview to index values
                                interactablePreviewEnable = it.interactablePreviewEnable
                                mIsEntitled = it.isEntitled
                                verticalPreviewToIndex = it.verticalPreviewToIndex
                                // Because forEach is inline, this return leaves accept directly.
                                return MIBDownloadService.isIssueDownloaded(
                                    file.absolutePath , previewEnabled,
                                    interactablePreviewEnable,mIsEntitled,
                                    verticalPreviewToIndex)
                            }
                        }
                    }
                    return MIBDownloadService.isIssueDownloaded(
                        file.absolutePath, previewEnabled, interactablePreviewEnable, mIsEntitled, verticalPreviewToIndex)
                }
            }
            val  folder: File = File(path)
            // listFiles returns null when the folder is missing or not a directory, and that case
            // hides the archive.
            val listOfFiles = folder.listFiles(issueDownloadedFilter)

            if (listOfFiles != null && listOfFiles.isNotEmpty()) {
                val multiLogin = resources.getBoolean(R.bool.app_enable_oauth)
                // With OAuth enabled but no user role stored, downloaded issues alone are enough
                // to show the archive.
                if (multiLogin && mLoginPreferences?.oauthUserRole == null) {
                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                } else {
                    if (multiLogin) {
                        // With a role, the archive is shown only when ManageOAuth finds local
                        // issues among the filtered product list.
                        val productList: Set<ProductInfo> =
                            IssueManager.instance!!.productList.filteredData
                        val localIssuesLogin: ArrayList<ProductInfo>? =
                            ManageOAuth.getInstance(activity?.applicationContext)
                                .getLocalIssues(productList)
                        if (localIssuesLogin != null && (ManageOAuth.getInstance(activity?.applicationContext)
                                .getLocalIssues(productList)?.size ?: 0) > 0) {
                            mArchiveButtonLayout?.visibility = View.VISIBLE
                            mArchiveButtonView?.visibility = View.VISIBLE
                        } else {
                            hideArchiveLayout()
                        }
                    } else {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    }
                }
            } else {
                hideArchiveLayout()
            }
        }
    }

    /**
     * Called to do initial creation of a fragment. This is called after Activity.onCreate(Bundle)
     * and before onCreateView(LayoutInflater, ViewGroup, Bundle). Note that this can be called
     * while the fragment's activity is still in the process of being created.
     * @param savedInstanceState this is the bundle passed from super class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: saved sizes are restored, the interval is set, and then the observer
        // is registered, which needs mAdapter to be non-null after super.onCreate.
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }
        // A resource value below the floor is raised. For example, 300 becomes 500.
        mBannerChangeInterval = resources.getInteger(R.integer.banner_change_interval)
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME) {
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME
        }

        // Paired with the unregister call in onDestroy.
        mAdapter!!.registerAdapterDataObserver(mAdapterObserver)

        // Watches only deletions in my_issues. The emptiness check, however, lists the service's
        // storagePath directory.
        mFileObserver = object : FileObserver(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                // event is a bit mask, so the DELETE bit is tested rather than compared for
                // equality.
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    // onEvent runs on the observer's own thread, so hiding the archive is posted
                    // to the main thread. Nothing changes when no fulfillment service exists.
                    val fulfillmentService = FulfillmentService.getService() ?: return
                    val myIssueDir = fulfillmentService.storagePath ?: return
                    val files = File(myIssueDir).listFiles()
                    // The archive is hidden only when that directory lists as empty. A null
                    // listing leaves it unchanged.
                    if (files != null && files.isEmpty()) {
                        mHandler.post {
                            hideArchiveLayout()
                        }
                    }
                }
            }
        }
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onDestroy() {
        // Stops the slide timer so no runnable touches the pager after destruction.
        mAdapter!!.unregisterAdapterDataObserver(mAdapterObserver)
        mHandler.removeCallbacks(mBannerSlideChange)
        if (mFeaturedContentView != null) {
            // endEvent is called only when a featured product is known.
            mFeaturedContentView?.takeIf {
                mFeaturedContent != null
            }?.endEvent()
        }
        super.onDestroy()
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can return null (which is the default implementation). This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * @param inflater Fragment implementation
     * @param container Fragment implementation
     * @param savedInstanceState Fragment implementation
     * @return Fragment implementation
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // super.onCreateView supplies the root view. The header views below are looked up through
        // mHeaderView.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!

        // An unchecked cast, so the root layout must contain empty_list_text as a TextView.
        mEmptyListText = rootView.findViewById<View>(R.id.empty_list_text) as TextView
        val issueManager = IssueManager.instance!!
        issueManager.setEmptyListMessage(activity,mEmptyListText)

        if (IssueManager.instance!!.isEmptyListMessageVisible){
            mEmptyListText?.visibility = View.VISIBLE
        }else{
            mEmptyListText?.visibility = View.GONE
        }

        mConnectingView = mHeaderView?.findViewById(R.id.issue_connection_pending_frame)
        mBannerFrame = mHeaderView?.findViewById(R.id.bannerFrame)

        // mLibrary is already set only if initBanner or updateFeaturedContent ran earlier, for
        // example when this fragment's view is recreated.
        if (mLibrary != null) {
            mConnectingView?.visibility = View.GONE
        }
        mFeaturedContent = IssueManager.instance!!.featuredContent
        // The featured view is part of the list header, which is not attached to rootView yet.
        mFeaturedContentView = mHeaderView?.findViewById<View>(R.id.featured_content_view) as? FeaturedContentView

        mFeaturedContentView?.run {
            // The card is configured only when both the view and the featured product exist.
            mFeaturedContent?.run {
                mFeaturedContentView!!.setProduct(mFeaturedContent)
                mFeaturedContentView!!.onProductInfoChanged()

                if(mLibrary != null) {
                    if (mLibrary!!.hasFeaturedContent()) {
                        //hide featured content of a subscription type while subscriptions are active
                        var shouldShowFeaturedContent = true
                        // Subscription-type featured content is hidden while the library lists any
                        // active subscription product.
                        if (mLibrary!!.featuredContentType == "subscription" && !mLibrary!!.activeSubscriptionProducts
                                .isEmpty()
                        )
                            shouldShowFeaturedContent = false

                        if (shouldShowFeaturedContent) {
                            mFeaturedContentView!!.visibility = View.VISIBLE
                            setFeaturedContentVisibility()
                            mConnectingView?.visibility = View.GONE
                        } else {
                            mFeaturedContentView!!.visibility = View.GONE
                        }
                    } else {
                        mFeaturedContentView!!.visibility = View.GONE
                    }
                } else {
                    mFeaturedContentView!!.visibility = View.GONE
                }
            }
        }

        mArchiveButtonLayout = mHeaderView?.findViewById(R.id.archiveButtonsLayout)
        mSubscriptionText = mHeaderView?.findViewById<View>(R.id.featured_content_expire_date) as? TextView
        mArchiveButtonView = mHeaderView?.findViewById(R.id.featured_content_archive_button)
        // Opens the archive by posting a fragment switch that carries the archive title.
        mArchiveButtonView?.setOnClickListener(View.OnClickListener {view: View? ->
            var event = SwitchFragmentEvent(resources.getString(R.string.archive_title))
            EventBus.getDefault()?.post(event)
        })
        val  path: String = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        val folder = File(path)
        // Uses the shared filter with all preview and entitlement flags off, unlike the
        // per-product filter in the adapter observer.
        val listOfFiles = folder.listFiles(IssueDownloadedFilter.instance)
        if (listOfFiles != null && listOfFiles.isNotEmpty()) {
            val multiLogin = resources.getBoolean(R.bool.app_enable_oauth)
            if (multiLogin && mLoginPreferences?.oauthUserRole == null) {
                mArchiveButtonLayout?.visibility = View.VISIBLE
                mArchiveButtonView?.visibility = View.VISIBLE
            } else {
                if (multiLogin) {
                    val productList: Set<ProductInfo> =
                        IssueManager.instance!!.productList.filteredData

                    val localIssuesLogin: ArrayList<ProductInfo>? =
                        ManageOAuth.getInstance(activity?.applicationContext)
                            .getLocalIssues(productList)
                    if (localIssuesLogin != null && (ManageOAuth.getInstance(activity?.applicationContext)
                            .getLocalIssues(productList)?.size ?: 0) > 0) {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    } else {
                        hideArchiveLayout()
                    }
                } else {

                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                }
            }
        } else {
            hideArchiveLayout()
        }

        // Runs after mConnectingView and the featured views are located, because initBanner
        // toggles the loader.
        initBanner()
        // The parent must be an IssuesFragment or null, or the cast throws. An open search hides
        // the header right away.
        val f = parentFragment as IssuesFragment?
        if (f?.isSearchOpen ?: false) {
            setHeaderVisibility(View.GONE)
        }
        fragView = rootView
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Flags 0 bind only to an already running service and never start it.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java), mDownloadServiceConn,
            0)
    }

    override fun onStop() {
        super.onStop()
        // Guards against calling the binder when it never connected or has disconnected.
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
        // The featured event is ended on every stop while a product and view exist, and again in
        // onDestroy.
        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.endEvent()
        }
    }

    override fun onResume() {
        super.onResume()
        // The directory is watched only while the fragment is resumed.
        mFileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }

    /**
     * Stops the automatic banner slide change.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Restarts the automatic banner slide change after a longer delay.
     */
    override fun scheduleCallback() {
        // Resumes sliding after five intervals. For example, 3000 ms becomes a 15000 ms pause. Any
        // timer already queued is not removed first.
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Sizes are always saved. The page is saved only when the pager exists, and otherwise
        // restores as 0.
        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        if (mBannerViewPager != null) {
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
        }
    }

    /**
     * Shows the featured content only when its id is among the stored issue ids,
     * hides it when no language is selected.
     */
    private fun setFeaturedContentVisibility() {
        // Applies only when the language feature is on and a featured product and view exist.
        if (resources.getBoolean(R.bool.app_enable_language) && mFeaturedContent != null && mFeaturedContentView != null) {
            val sharedPrefManager = SharedPrefManager.getInstance(activity?.applicationContext!!)
            val issueIds = sharedPrefManager.issueIds
            if (issueIds != null && issueIds.isNotEmpty()){
                // Each non-matching id before a match sets GONE, and the first match sets VISIBLE
                // and stops. With ids [3, 7] and featured id 7, the card is hidden and then shown.
                for (x in issueIds) {
                    if (x.toLong() == mFeaturedContent!!.id) {
                        mFeaturedContentView?.visibility = View.VISIBLE
                        break
                    } else {
                        mFeaturedContentView?.visibility = View.GONE
                    }
                }
            }else if(SharedPrefManager.getInstance(activity?.applicationContext!!).isLanguageEmpty){
                mFeaturedContentView?.visibility = View.GONE
            }
        }
    }

    /**
     * Fetches the library lazily from the service, then decides the featured card's visibility
     * from the library's active subscriptions.
     */
    private fun updateFeaturedContent() {
        val fulfillmentService = FulfillmentService.getService()
        if (mLibrary == null) {
            if (fulfillmentService == null) return
            mLibrary = fulfillmentService.mLibrary
            if (mLibrary == null) return
        }
        mFeaturedContent = IssueManager.instance!!.featuredContent
        if (mFeaturedContent == null) return
        if (mFeaturedContentView == null) return
        // When the product is among active subscriptions, only type 1 is hidden and other types
        // keep their current visibility. Otherwise the card is shown and then filtered by
        // language.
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
     * enable or disable pulltorefresh based on [boolean] value. true to enable, false to disable.
     * @param b boolean
     */
    override fun reachedListViewTop(b: Boolean) {
        // The cast requires the host to be an AlvaVexActivity.
        val activity: AlvaVexActivity = getActivity() as AlvaVexActivity
        activity.enablePullTORefresh(b)
    }

    /**
     * Setting visibility of mBannerFrame, mFeaturedContent and mArchiveButton.
     * Banner not visible when search is Open,Visible when search is closed
     * FeaturedContent not visible when search is Open and search is opening
     * Visible when search is closed and search is closing
     * ArchiveSection not visible when search is Open ,search is opening and
     * ArchiveSection is visible already but Visible when search is closed
     * and search is closing.
     * @param visibility int value having visibility value to set.
     */
    fun setHeaderVisibility(visibility: Int) {
        var banners: List<Banner>? = null
        mLibrary?.run {
            banners = this.banners
        }

        // The banner frame is toggled only when the library has banners. Showing it also hides the
        // loader.
        if (mBannerFrame != null && banners != null && banners!!.isNotEmpty()) {
            mBannerFrame?.visibility = visibility

            if (visibility == View.VISIBLE) {
                mConnectingView?.visibility = View.GONE
            }
        }

        mFeaturedContentView?.run {
            if (visibility == View.VISIBLE) {
                mFeaturedContent?.run {
                    // Making the header visible skips products with id −1. Otherwise it also
                    // forces the archive layout visible, and the layout must exist for the !! to
                    // succeed.
                    if (this.id != -1L) {
                        mFeaturedContentView?.visibility = visibility
                        mArchiveButtonLayout!!.visibility = visibility
                        setFeaturedContentVisibility()
                        mConnectingView?.visibility = View.GONE
                    }
                }
            } else {
                mFeaturedContentView?.visibility = visibility
            }
        }

        // A GONE layout is never changed here. After a search hides it, closing the search
        // restores it only through the featured branch above.
        mArchiveButtonLayout?.run {
            if (this.visibility != View.GONE) {
                this.visibility = visibility
            }
        }
    }

    /**
     * This method is called when search is in progress and search text changes.
     * @param event contains information about searchText filter to search
     */
    override fun onEventMainThread(event: SearchEvent) {
        super.onEventMainThread(event)
        // An open search hides the header, and a closed one shows it.
        setHeaderVisibility(if (event.searchIsOpen) View.GONE else View.VISIBLE)
    }

    /**
     * This method is called when show archive button needs to trigger.
     * @param event contains information for visibility control for archive button
     */
    fun onEventMainThread(event: ShowArchiveEvent) {
        // Only a showButton value of 1 reveals the archive. Other values leave it as is.
        if (mArchiveButtonLayout != null && mArchiveButtonView != null && event.showButton() == 1) {
            mArchiveButtonLayout?.visibility = View.VISIBLE
            mArchiveButtonView?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the featured content when an update is requested.
     * @param event contains information whether the featured content is updated
     */
    fun onEventMainThread(event: UpdateFeaturedContentEvent) {
        if (event.update && mFeaturedContent != null) {
            mFeaturedContentView?.visibility = View.GONE
        }
    }

    fun onEventMainThread(event: ShowLoaderForIssuesEvent) {
        if (event.show) {
            mConnectingView?.visibility = View.VISIBLE
        }
    }

    fun onEventMainThread(event: HideLoaderForIssuesEvent) {
        // The loader is hidden only once the list has at least one item.
        if (event.hide && mConnectingView != null && mAdapter != null && mAdapter!!.itemCount > 0) {
            mConnectingView!!.visibility = View.GONE
        }
    }

    /**
     * This class helps to initialize banners in asynchronous manner.
     */
    inner class BannerLoadTask : AsyncTask<Any?, Any?, Any?>() {

        /**
         * Assigned in doInBackground and read again in onPostExecute to build the adapter.
         */
        lateinit var banners: List<Banner>
        var maxBannerWidth = 0
        var maxBannerHeight = 0
        var bannerHeights = ArrayList<Int>()
        var bannerSize = ArrayList<Int>()

        override fun doInBackground(vararg bannerList: Any?): Any? {
            //Set the local variable to the global variable
            banners = bannerList[0] as List<Banner>
            try {
                //Loop through banners
                for (i in banners.indices) {
                    //Null check for banner url link
                    if (banners[i].image != null) {
                        // Each banner image is downloaded and fully decoded only to measure it.
                        // Banners without an image are skipped.
                        val imageUrl = URL(banners[i].image)
                        //Make a connection to the url
                        val connection = imageUrl.openConnection()

                        //Read the contents from the url
                        val `in` = connection.getInputStream()

                        //Convert the contents to bitmap
                        val imgBitmap: Bitmap = BitmapFactory.decodeStream(`in`)

                        bannerHeights.add(imgBitmap.height)
                        // Overwritten on each banner, so the last decoded width is kept.
                        maxBannerWidth = imgBitmap.width
                    }
                }
                // Throws NoSuchElementException when no image was decoded. Any exception ends the
                // work and leaves bannerSize empty.
                maxBannerHeight = Collections.max(bannerHeights)
                //Add image height and width to the list
                if (maxBannerWidth > 0 && maxBannerHeight > 0) {
                    // Index 0 holds the width and index 1 the height, the order onPostExecute
                    // reads.
                    bannerSize.add(0, maxBannerWidth)
                    bannerSize.add(1, maxBannerHeight)
                }
            } catch (e: MalformedURLException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IOException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: NoSuchElementException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, e.message)
            }
            //Return the bannerSize list
            return bannerSize
        }

        override fun onPostExecute(result: Any?) {
            @Suppress("UNCHECKED_CAST")
            val bannerSize = result as List<Int>?
            super.onPostExecute(bannerSize)
            // The task may finish after the fragment is detached, and then nothing is touched.
            if (!isAdded) return
            // With fewer than two entries the previous sizes are kept, possibly 0, so the next
            // initBanner downloads again.
            if (bannerSize != null && bannerSize.size > 1) {
                mMaxBannerWidth = bannerSize[0]
                mMaxBannerHeight = bannerSize[1]
            }
            val bannerViewAdapter =
                BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            // Builds the adapter and starts the timer the same way as the cached-size path in
            // initBanner.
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

    /**
     * Gets headerview of the fragment.This must be overridden in the subclass,
     * so the subclass can add header made for the fragment.
     * @param inflater It is a class which instantiates a layout XML file for use from the code.
     * @param container parent to which layout is attached to.
     * @return the inflated header view.
     */
    override fun getHeaderView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val template_layout = layoutTemplate()
        // Inflated without a parent and stored, so later lookups in onCreateView, initBanner and
        // the observer find the header's children.
        mHeaderView = inflater!!.inflate(template_layout!!, null, false)

        return mHeaderView
    }
}
