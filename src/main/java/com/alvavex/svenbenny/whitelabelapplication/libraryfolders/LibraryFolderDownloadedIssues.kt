/*
 * Shows issues in a ListView and rebuilds that list whenever the view is created, the IssueManager
 * product list notifies a change, or a DownloadedIssuesEvent with button value 1 arrives.
 * displayData picks its source by connectivity: when online it takes filteredData and keeps only
 * STATE_READY products, and when offline it takes every product in productList. If the OAuth
 * resource flag is on and a user role is stored, each product is swapped for what
 * ManageOAuth.getLocalIssues returns, and is skipped when that is null. The result is sorted,
 * wrapped in a new adapter and set on the UI thread.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus
import java.util.TreeSet

class LibraryFolderDownloadedIssues : Fragment {

    /**
     * Registered with the product list in onCreate and removed in onDestroy, so every change
     * notification in between rebuilds the list through displayData.
     */
    private val mProductDataObserver: DataSetObserver
    var mIssueGridView: ListView? = null
    /**
     * Replaced with a new instance on every displayData call; fragAdapter returns null until the
     * first build.
     */
    private var mAdapter: LibraryFolderDownloadedIssuesAdapter? = null
    private var mConnectingView: View? = null
    private var mHeaderView: View? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    /**
     * Set in onAttach; displayData and the scroll listener dereference it with !!, so both need
     * the fragment to be attached first.
     */
    private var mActivity: Activity? = null
    /**
     * Created in onCreate; because displayData reads the role through ?., a null preferences
     * object acts like a missing role and products are added unchanged.
     */
    private var mLoginPreferences: LoginPreferences? = null

    constructor() {
        mProductDataObserver = object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                Thread(object : Runnable {
                    override fun run() {
                        displayData()
                    }
                }).run()
            }
        }
    }

    private fun displayData() {
        val openList = ArrayList<ProductInfo>()
        // A TreeSet both orders the items by the comparator and drops any item the comparator
        // rates equal (compare returns 0) to one already added, so the first of such a pair is the
        // one shown.
        val sortedSet = TreeSet(sProductInfoComparator)


        if (NetworkUtils.isConnectionAvailable(context!!)) {
            for (singleProduct in IssueManager.getInstance()!!.productList.filteredData) {
                // Online, only products in STATE_READY are listed; offline there is no state check
                // at all.
                if (singleProduct.state == ProductInfo.STATE_READY) {
                    if (resources.getBoolean(R.bool.app_enable_oauth)) {
                        if (mLoginPreferences?.oauthUserRole != null) {
                            // getLocalIssues is called once to test for null and again to get the
                            // value that is added.
                            if (ManageOAuth.getInstance(activity?.applicationContext)
                                    .getLocalIssues(singleProduct) != null
                            ) {
                                sortedSet.add(
                                    ManageOAuth.getInstance(activity?.applicationContext)
                                        .getLocalIssues(singleProduct)
                                )
                            }
                        } else sortedSet.add(singleProduct)
                    } else sortedSet.add(singleProduct)
                }


            }
        } else {
            // The offline path iterates productList itself instead of filteredData.
            for (singleProduct in IssueManager.getInstance()!!.productList) {
                if (resources.getBoolean(R.bool.app_enable_oauth)) {
                    if (mLoginPreferences?.oauthUserRole != null) {
                        if (ManageOAuth.getInstance(activity?.applicationContext)
                                .getLocalIssues(singleProduct) != null
                        ) {
                            sortedSet.add(
                                ManageOAuth.getInstance(activity?.applicationContext)
                                    .getLocalIssues(singleProduct)
                            )
                        }
                    } else sortedSet.add(singleProduct)
                } else sortedSet.add(singleProduct)

            }
        }
        // Copies the sorted set into a list, in comparator order, for the adapter.
        openList.addAll(sortedSet)

        // A fresh adapter is built on each refresh instead of updating the old one.
        mAdapter = LibraryFolderDownloadedIssuesAdapter(
            mActivity!!,
            openList
        )

        // Column count comes from an integer resource.
        mAdapter!!.numColumns = mActivity!!.resources.getInteger(R.integer.library_grid_items)
        // Before onCreateView the list view is null, so the adapter is built but not shown until
        // the next call.
        if (mIssueGridView != null) {
            // Posting to the UI thread lets displayData be called from any thread while the view
            // is still changed on the main thread.
            activity!!.runOnUiThread(Runnable {
                mIssueGridView!!.adapter = mAdapter
            })
        }
    }

    fun fragAdapter(): LibraryFolderDownloadedIssuesAdapter? {
        return mAdapter
    }

    override fun onAttach(context:Context){
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        mActivity = context as Activity

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check keeps the fragment from being subscribed twice if onCreate runs on an already
        // registered instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Registered before any view exists, so change notifications can reach displayData while
        // mIssueGridView is still null.
        IssueManager.getInstance()!!.productList.registerDataSetObserver(mProductDataObserver)
        mLoginPreferences = LoginPreferences(activity?.applicationContext)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.folder_list_view, container, false) as ViewGroup

        mIssueGridView =  v.findViewById<View>(R.id.store_library_folders) as ListView

        val emptyView = v.findViewById<View>(R.id.empty_view_folders)


        val scrollListener = ScrollListnerCustom()

        mIssueGridView!!.setOnScrollListener(scrollListener)

        mIssueGridView!!.setOnScrollListener(scrollListener)
        // The ListView shows this view in place of rows whenever the adapter has no items.
        mIssueGridView!!.emptyView = emptyView

        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mConnectingView = mHeaderView!!.findViewById<View>(R.id.issue_connection_pending_frame)
        // The header's connection, archive layout and archive button parts all start hidden.
        mConnectingView!!.visibility = View.GONE
        mArchiveButtonLayout = mHeaderView!!.findViewById<View>(R.id.archiveButtonsLayout)
        mArchiveButtonLayout!!.visibility = View.GONE
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView!!.visibility = View.GONE



        if (mHeaderView != null) {
            // The header is added before displayData sets the adapter, since older Android
            // versions require addHeaderView to come before setAdapter.
            mIssueGridView!!.addHeaderView(mHeaderView!!)
        }

        // Don't forget initialize the view which contains when there are no available products on screen and now search states.
        if (emptyView != null) {
            val emptyText =
                emptyView!!.findViewById<View>(R.id.empty_view_text_folders) as TextView
            val parent: Fragment? = this.parentFragment
            // The empty-state text depends on whether the parent IssuesFragment currently has
            // search open.
            if (parent != null && parent is IssuesFragment && (parent as IssuesFragment).isSearchOpen) {
                emptyText.setText(R.string.issues_search_empty)
            } else {
                emptyText.setText(R.string.issues_search_default)
            }
        }
        // First build of the list for the new view.
        displayData()
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Undoes both registrations made in onCreate.
        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(mProductDataObserver)
    }

    fun onEventMainThread(event: DownloadedIssuesEvent) {
        // Other button values are ignored.
        if (event.mDownloadedIssuesButton == 1) {
            displayData()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    fun onEventMainThread(event: SearchEvent) {
        // Without a created view there is no text to update, so the event is dropped.
        if (view != null) {
            val emptyText =
                view!!.findViewById<View>(R.id.empty_view_text_folders) as TextView
            if (event.searchIsOpen) {
                emptyText.setText(R.string.issues_search_empty)
            } else {
                emptyText.setText(R.string.issues_search_default)
            }
        }
    }

    /**
     * With these flags image loading keeps running during a normal scroll and pauses only during a
     * fling.
     */
    internal inner class ScrollListnerCustom : PauseOnScrollListener(
        ImageLoader.getInstance(),
        false,
        true
    ) {

        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }

        override fun onScroll(
            view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int,
            totalItemCount: Int
        ) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)

            // Pull-to-refresh is turned on only when the list sits exactly at the top: the first
            // item is visible and its top edge is at 0. For example, firstVisibleItem 0 with a
            // child top of -12 turns it off. With no child view, topY stays 0 and it is turned on.
            if (firstVisibleItem == 0) {
                val firstView = mIssueGridView!!.getChildAt(0)
                var topY = 0


                val herHeight = mIssueGridView!!.headerViewsCount


                if (firstView != null) {
                    topY = firstView.top
                }

                if (topY == 0) {
                    // Show swipe to refresh view.
                    (mActivity as AlvaVexActivity?)!!.enablePullTORefresh(true)
                } else {
                    (mActivity as AlvaVexActivity?)!!.enablePullTORefresh(false)
                }
            } else {
                // Hide swipe to refresh view
                (mActivity as AlvaVexActivity?)!!.enablePullTORefresh(false)
            }
        }

    }

    companion object {
        private val LOG_TAG = "LibraryFolderDownloadedIssues"

        /**
         * A [Comparator] of [ProductInfo] objects used to sort the displayed issues.
         */
        private val sProductInfoComparator = ProductInfoComparator()
    }
}
