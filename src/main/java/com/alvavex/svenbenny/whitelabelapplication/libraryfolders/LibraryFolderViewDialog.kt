/*
 * Full-screen dialog that lists one library folder: its subfolders first, then the products whose
 * IDs were passed in the arguments. A header holds the search view, title, back button and archive
 * button. onCreate reads the arguments into mFolderData. onCreateView builds the header and
 * decides whether the archive button shows, and onViewCreated wires the search. The list is
 * rebuilt whenever IssueManager's product list changes. The archive button is re-evaluated from
 * several sources: files in the downloads "my_issues" directory, deletions seen by a FileObserver,
 * completed downloads reported by the bound download service, and adapter changes.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener

import de.greenrobot.event.EventBus

import java.io.File
import java.util.TreeSet

/**
 * Expects arguments with FOLDERTITLE, and optionally FOLDERDATA (an ArrayList of
 * Folders.SubFolders) and ISSUESID (an ArrayList of Long).
 */
class LibraryFolderViewDialog : DialogFragment() {

    /**
     * Set in onAttach; DialogButtonListener reads it to look up the archive title.
     */
    var mActivity: Activity? = null
    private var mHeaderView: View? = null
    /**
     * Created in onCreate, watched only between onResume and onPause.
     */
    private var mFileObserver: FileObserver? = null

    /**
     * ListView for Issue GridView for Gallery
     */
    private var mIssueGridView: ListView? = null

    /**
     * Layout for ArchiveButtonS
     */
    private var mArchiveButtonLayout: View? = null

    /**
     * Archive Button for Archive Fragment
     */
    private var mArchiveButtonView: View? = null

    /**
     * ConnectingFrameLayout
     */
    private var mConnectingView: View? = null

    /**
     * SearchView for Issue Filtering
     */
    private lateinit var mSearchView: SearchView
    /**
     * Stays null until displayData finds items; set back to null and replaced when the product
     * list changes.
     */
    private var mAdapter: LibraryFolderViewAdapter? = null
    private var mFolderTitle: String? = null
    /**
     * Holds mixed items: subfolders first, then matching products, in that order. Both onCreate
     * and mProductDataObserver keep this order.
     */
    private var mFolderData: MutableList<Any> = ArrayList()
    private var mSubFolderData: List<Folders.SubFolders>? = null
    private var mIssuesIdData:List<Long>? = null
    /**
     * Ordered by ProductInfoComparator, not by the order of the IDs. Products the comparator ranks
     * equal are kept only once.
     */
    private var mProductData: TreeSet<ProductInfo> = sortedSetOf(getProductInfoComparator())
    private var mTopBarLayout: RelativeLayout? = null
    private var mTopBarTitle: TextView? = null
    private var mTopBarBackButton: ImageView? = null
    /**
     * Main-thread handler; FileObserver events arrive on their own thread, so view changes are
     * posted here.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * True from onServiceConnected until onServiceDisconnected; onStop removes the download
     * listener only while this is true.
     */
    private var mBound = false
    private var mDownloadServiceBinder: DownloadBinder? = null

    /**
     * Loginpreferences
     */
    private var mLoginPreferences: LoginPreferences? = null

    /**
     * Casts the context, so it must be an Activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        // Register as a subscriber for issue preview events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Setup data
        val data = this.arguments
        // Arguments are required here; the title may still be null if absent.
        mFolderTitle = data!!.getString(FOLDERTITLE)
        if (data.containsKey(FOLDERDATA)) {
            // Unchecked cast; the FOLDERDATA value must be an ArrayList of Folders.SubFolders.
            mSubFolderData = data.getSerializable(FOLDERDATA) as ArrayList<Folders.SubFolders>
            mFolderData.addAll(mSubFolderData!!)
        }
        if(data.containsKey(ISSUESID)) {
            mIssuesIdData = data.getSerializable(ISSUESID) as ArrayList<Long>
            mIssuesIdData?.let {
                // Each filtered product is compared with every requested ID. For example, 3 IDs
                // against 50 products is 150 checks, and at most 3 matches reach mProductData.
                for (prod in IssueManager.getInstance()!!.productList.filteredData!!) {
                    for (id in mIssuesIdData!!) {
                        if (prod.id == id) mProductData.add(prod)
                    }
                }
            }
            mProductData?.let {
                if(mProductData.isNotEmpty()) {
                    mFolderData.addAll(mProductData)
                }
            }
        }
        // Set before the dialog is created in onCreateDialog, so the full-screen device theme
        // takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault)

        // App-specific external downloads directory plus "my_issues/"; it assumes external storage
        // is available.
        val basePath =
            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        // Reacts only to deletions of entries directly inside basePath.
        mFileObserver = object : FileObserver(basePath, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    // Checks the fulfillment service's storagePath, not basePath. The button is
                    // hidden only when that directory exists and lists zero files.
                    val storingPath = FulfillmentService.getService()?.storagePath
                    if (storingPath != null) {
                        val f = File(storingPath)
                        val files = f.listFiles()
                        if (files != null && files.size == 0) {
                            // onEvent runs off the main thread, so hiding the view is posted to
                            // mHandler.
                            mHandler.post { hideArchiveLayout() }
                        }
                    }
                }
            }
        }
        // Any later product list change rebuilds mFolderData; onDestroy unregisters this observer.
        IssueManager.getInstance()!!.productList.registerDataSetObserver(mProductDataObserver)
        // Create LoginPreferences
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature must run before the dialog's content is set, which is why it is done here
        // rather than in onStart.
        val window = dialog.window!!
        // No title bar from the system for the issue grid dialog
        window.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.folder_list_view, container, false)
        mIssueGridView = rootView.findViewById<View>(R.id.store_library_folders) as ListView
        // pause image loading while the list is flung
        val pauseOnScrollListener = PauseOnScrollListener(ImageLoader.getInstance(), false, true)
        mIssueGridView!!.setOnScrollListener(pauseOnScrollListener)

        // Inflated without a parent, because the ListView adds it as a header below.
        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mSearchView = mHeaderView!!.findViewById(R.id.top_bar_search_view)
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)

        // Default view is hidden (Loading data view)
        mConnectingView!!.visibility = View.GONE

        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        // Passing this dialog lets the listener reach mActivity and the fragment manager.
        mArchiveButtonView!!.setOnClickListener(DialogButtonListener(DialogButtonListener.ARCHIVE_BUTTON, this))

        mTopBarLayout = mHeaderView!!.findViewById(R.id.TopBarLayout)
        mTopBarLayout!!.visibility = View.VISIBLE
        mTopBarTitle = mHeaderView!!.findViewById(R.id.top_bar_title)
        mTopBarTitle!!.text = mFolderTitle
        mTopBarTitle!!.setTextColor(resources.getColor(android.R.color.darker_gray))
        mTopBarBackButton = mHeaderView!!.findViewById(R.id.top_bar_back_button)
        mTopBarBackButton!!.setColorFilter(ContextCompat.getColor(mActivity!!.applicationContext, android.R.color.darker_gray))
        mTopBarBackButton!!.setOnClickListener(DialogButtonListener(DialogButtonListener.CLOSE_DIALOG, this))

        // Hide ArchiveButton layout if no issues are downloaded
        val basePath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        // listFiles returns null when the directory is missing, and that case falls through to
        // hiding the button.
        val downloadedIssues = File(basePath).listFiles(DownloadedIssueFilter)
        if (downloadedIssues != null && downloadedIssues.isNotEmpty()) {
            // Show Archive Layout view if issues are downloaded
            if (resources.getBoolean(R.bool.app_enable_oauth)
                    && mLoginPreferences?.oauthUserRole != null) {
                val allprods = IssueManager.getInstance()!!.productList.filteredData
                val oAuthLocalIssues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(allprods)
                if (oAuthLocalIssues != null
                        && ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(allprods)?.size!! > 0) {
                    // local oauth mode
                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                } else {
                    // remote oauth mode
                    hideArchiveLayout()
                }
            } else {
                mArchiveButtonLayout?.visibility = View.VISIBLE
                mArchiveButtonView?.visibility = View.VISIBLE
            }
        } else {
            hideArchiveLayout()
        }

        if (mHeaderView != null) {
            // Add header to issue list view
            mIssueGridView!!.addHeaderView(mHeaderView)
        }

        displayData()

        return rootView
    }

    override fun onDestroy() {
        // Undoes the registrations made in onCreate and displayData.
        EventBus.getDefault().unregister(this)

        if (mAdapter != null) {
            mAdapter!!.unregisterDataSetObserver(mAdapterObserver)
        }
        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(mProductDataObserver)

        super.onDestroy()
    }

    /**
     * Handles event by showing issue preview dialog
     */
    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEventMainThread(event: IssuePreviewEvent) {
        // Removing the sticky copy stops the event from being delivered again on a later register.
        EventBus.getDefault().removeStickyEvent(event)
        // Only an event whose count is exactly 1 opens a preview. Resetting it to 0 makes a repeat
        // delivery of the same event object a no-op.
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val dialog = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)
            if(dialog != null) {
                // Uses the child fragment manager, so the preview is nested inside this dialog.
                dialog.show(childFragmentManager, "preview")
            }
            event.mPreviewCount = 0
        }
    }

    override fun onPause() {
        super.onPause()
        // stop the file observer
        mFileObserver!!.stopWatching()
    }

    override fun onResume() {
        super.onResume()
        // Start the file observer
        mFileObserver!!.startWatching()
    }

    override fun onStart() {
        super.onStart()

        // The dialog window exists by onStart, so stretching it to match_parent works here.
        val dialog = this.dialog
        if (dialog != null) {
            // Use match_parent layout for dialog
            val window = dialog.window!!
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
        // Bind to the download service
        val intent = Intent(activity, MIBDownloadService::class.java)
        // Flags of 0 do not create the service; the connection completes only while
        // MIBDownloadService is already running.
        activity!!.bindService(intent, mDownloadServiceConn, 0)
    }

    override fun onStop() {
        super.onStop()
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        // Called in every onStop, matching the bind in every onStart.
        activity!!.unbindService(mDownloadServiceConn)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mSearchView is lateinit and assigned in onCreateView, so search() cannot run before this
        // point.
        search()
    }

    /**
     * With items, it builds a fresh adapter over mFolderData, sets the column count from resources
     * and observes it. With none, it clears the list and shows a toast.
     */
    private fun displayData() {
        if (mFolderData.size > 0) {
            mAdapter = LibraryFolderViewAdapter(mActivity!!, mFolderData)
            mAdapter!!.numColumns = mActivity!!.resources.getInteger(R.integer.library_grid_items)
            mAdapter!!.registerDataSetObserver(mAdapterObserver)
            mIssueGridView!!.adapter = mAdapter
        } else {
            mIssueGridView!!.adapter = null
            Toast.makeText(context, mActivity!!.resources.getString(R.string.no_folders_found), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Expanding the search widens it to full width and hides the title and back button. Closing
     * restores wrap_content and shows them again.
     */
    fun search() {
        mSearchView.setOnQueryTextListener(mOnQueryTextListener)

        mSearchView.queryHint = resources.getText(R.string.issues_search_hint)

        mSearchView.setOnSearchClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                mSearchView.layoutParams = params

                mTopBarTitle?.visibility = View.GONE
                mTopBarBackButton?.visibility = View.GONE
            }
        })

        mSearchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                mSearchView.layoutParams = params

                mTopBarTitle?.visibility = View.VISIBLE
                mTopBarBackButton?.visibility = View.VISIBLE

                // Returning false keeps SearchView's default close handling.
                return false
            }
        })
    }

    private val mOnQueryTextListener: SearchView.OnQueryTextListener = object :
            SearchView.OnQueryTextListener {
        // Typing filters only this dialog's adapter.
        override fun onQueryTextChange(newText: String): Boolean {
            if (mAdapter != null) {
                mAdapter!!.filter.filter(newText)
            }
            return true
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            // Submitting filters IssueManager's products instead; this dialog observes that list
            // through mProductDataObserver.
            IssueManager.getInstance()!!.filterProducts(query)
            mSearchView.clearFocus()
            return true
        }
    }

    /**
     * On each completed download, the archive layout and button are shown on the main thread. The
     * early returns cover calls that arrive before onCreateView.
     */
    private val mDownloadListener:MIBDownloadService.SimpleIssueDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {
            mHandler.post {
                if (mArchiveButtonLayout == null) return@post
                if (mArchiveButtonView == null) return@post
                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView?.visibility = View.VISIBLE
            }
        }
    }

    private val mDownloadServiceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The listener is added on each connection and removed in onStop while bound.
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    /**
     * Change the visibility of the archive button layout unless it is gone
     *
     * @param visibility Desired visibility
     */
    fun setHeaderVisibility(visibility: Int) {

        // A GONE layout stays GONE. For example, VISIBLE can become INVISIBLE, but GONE ignores
        // any request.
        if (mArchiveButtonLayout != null) {
            if (mArchiveButtonLayout!!.visibility != View.GONE) {
                mArchiveButtonLayout!!.visibility = visibility
            }
        }
    }

    /**
     * Hide the archive button.
     */
    private fun hideArchiveLayout() {
        // Hides only the button; the surrounding layout keeps its visibility. onCreateView must
        // have run first.
        mArchiveButtonView!!.visibility = View.GONE
    }


    /**
     * DataSetObserver for our GridView Adapter
     */
    private val mAdapterObserver: DataSetObserver = object : DataSetObserver() {
        // It first shows the header, then stops unless the fulfillment binder is bound and has an
        // app config. It then repeats onCreateView's archive decision, using each issue's real
        // preview and entitlement settings.
        override fun onChanged() {
            super.onChanged()

            setHeaderVisibility(View.VISIBLE)

            val issueManager = IssueManager.getInstance()
            if (issueManager!!.mFulfillmentBinder == null) {
                // fulfillment service not bound, no update possible, skip it!
                return
            }
            if (!issueManager.isFulfillmentServiceBound) {
                // fulfillment service not bound, no update possible, skip it!
                return
            }

            if (issueManager.mFulfillmentBinder!!.service.mAppConfig == null) {
                // no mAppConfig reference, return
                return
            } else {
                val showPreviewIcon = issueManager.mFulfillmentBinder!!.service.mAppConfig?.preview_enabled ?: false
                val basePath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator

                // Get downloaded issues
                val downloadedIssues = File(basePath).listFiles { file ->
                    val prod = IssueManager.getInstance()?.localProducts
                            ?.find { prod ->
                                val prodPath = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator + prod.id).absolutePath
                                prodPath == file.absolutePath
                            }
                    MIBDownloadService.isIssueDownloaded(file.absolutePath,
                            showPreviewIcon,
                            prod?.interactablePreviewEnable ?: false,
                            prod?.isEntitled ?: false,
                            prod?.verticalPreviewToIndex ?: 0)
                }
                if (downloadedIssues != null && downloadedIssues.isNotEmpty()) {
                    // Show Archive Layout view if issues are downloaded
                    if (resources.getBoolean(R.bool.app_enable_oauth)
                            && mLoginPreferences?.oauthUserRole != null) {
                        val allprods = IssueManager.getInstance()!!.productList.filteredData
                        val oAuthLocalIssues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(allprods)
                        if (oAuthLocalIssues != null
                                && ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(allprods)?.size!! > 0) {
                            // local oauth mode
                            mArchiveButtonLayout?.visibility = View.VISIBLE
                            mArchiveButtonView?.visibility = View.VISIBLE
                        } else {
                            // remote oauth mode
                            hideArchiveLayout()
                        }
                    } else {
                        // valid local issues not oauth
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    }
                } else {
                    hideArchiveLayout()
                }
            }
        }
    }

    private val mProductDataObserver: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            // Rebuilt on the UI thread; if the fragment has no activity, the update is skipped.
            this@LibraryFolderViewDialog.activity?.runOnUiThread {
                // Clears everything and repeats onCreate's assembly: subfolders, then products.
                // displayData then installs a new adapter.
                mAdapter = null

                mFolderData.clear()
                mProductData.clear()

                if (mSubFolderData != null && mSubFolderData!!.isNotEmpty()) {
                    mFolderData.addAll(mSubFolderData!!)
                }
                if (mIssuesIdData != null && mIssuesIdData!!.isNotEmpty()) {
                    for (prod in IssueManager.getInstance()!!.productList.filteredData!!) {
                        for (id in mIssuesIdData!!) {
                            if (prod.id == id) mProductData.add(prod)
                        }
                    }
                    if (mProductData.isNotEmpty()) {
                        mFolderData.addAll(mProductData)
                    }
                }
                displayData()
            }
        }
    }

    companion object {
        /**
         * Log Tag
         */
        private const val LOG_TAG = "LibraryFolderViewActivity"

        /**
         * Argument keys read in onCreate.
         */
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"
        internal val ISSUESID = "mIssuesId"

        /**
         * Used at construction to order mProductData.
         */
        fun getProductInfoComparator(): Comparator<ProductInfo> {
            return ProductInfoComparator()
        }
    }
}
