/*
 * Hosts a view pager with a library page and a downloaded-issues page, and drives a search action
 * that filters whichever page is current. onAttach captures the host activity, onCreate builds
 * both child fragments and the adapter from it, onCreateView attaches that adapter to the pager,
 * and onActivityCreated starts tracking the selected page in currentPagerPosition. Query text
 * flows from the SearchView listener into the filter of the matching page's list adapter. The
 * query string is kept in the companion object so onPrepareOptionsMenu can replay it. onResume
 * refreshes the product list through IssueManager, by role when OAuth is enabled and a role is
 * known.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import de.greenrobot.event.EventBus

class LibraryFolderSectionFragment : BaseFragment() {

    /**
     * Set in both onAttach overloads; onCreate dereferences it with !!, so it relies on attach
     * running before create.
     */
    private var mActivity: Activity? = null
    private var mAdapter: LibraryFolderSectionAdapter? = null
    /**
     * Assigned in onCreate; the query listener reads it, so filtering needs onCreate to have run.
     */
    lateinit var libraryFragment: LibraryViewFragment
    lateinit var libraryFolderDownloadedIssues: LibraryFolderDownloadedIssues

    private var mPager: ViewPager? = null
    /**
     * 0 selects the library page and 1 the downloaded page in onQueryTextChange; any other value
     * filters nothing. Restored in onCreate and updated by onPageSelected.
     */
    var currentPagerPosition: Int = 0

    private var mSettingsMenuItem: MenuItem? = null
    private var mSearchMenuItem: MenuItem? = null
    private var mSearchView: SearchView? = null

    /**
     * Pull-to-refresh is switched off on the host whatever value is passed; the cast requires the
     * host to be an AlvaVexActivity.
     */
    override fun showPullToRefresh(visibility: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment receives no onPrepareOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            // Only the tracked position is restored, defaulting to 0 when the key is absent.
            currentPagerPosition = savedInstanceState.getInt(PAGER_POSITION, 0)
        }
        // New child instances are made on every create. If their fragAdapter() is still null, the
        // query listener falls back to LibraryFolderSectionAdapter.libFrag and downloadedFrag.
        libraryFragment = LibraryViewFragment()
        libraryFolderDownloadedIssues = LibraryFolderDownloadedIssues()
        mAdapter = LibraryFolderSectionAdapter(
                mActivity!!,
                childFragmentManager,
                libraryFragment,
                libraryFolderDownloadedIssues
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.issues_title)

        val v = inflater.inflate(R.layout.issues_view, container, false)

        mPager = v.findViewById<View>(R.id.viewPager) as ViewPager
        // mAdapter comes from onCreate, which runs before onCreateView.
        mPager!!.adapter = mAdapter


        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPullToRefresh(false)
        // Only page selection is recorded, so a search typed after swiping filters the newly shown
        // page; scroll callbacks do nothing.
        mPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                currentPagerPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Purchase restore is delegated to IssueManager, and returning true consumes the
            // click.
            R.id.restore -> {
                IssueManager.getInstance()?.restorePurchases()
                return true
            }
        }

        // Any app that handles ACTION_VIEW for this web address opens the store's subscription
        // management page.
        if (item.itemId == R.id.manage_subscriptions) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
            startActivity(browserIntent)
            return true
        }

        // Items not matched above go to the base class.
        return super.onOptionsItemSelected(item)

    }

    /**
     * This runs each time the menu is prepared, so search availability is checked again against
     * current connectivity and the brand flag.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        mSettingsMenuItem = menu.findItem(R.id.app_settings)
        mSearchMenuItem = menu.findItem(R.id.search)

        val searchItem = menu.findItem(R.id.searchActionItem)
        val tocItem = menu.findItem(R.id.tocActionItem)
        val playlistItem = menu.findItem(R.id.playlistActionItem)
        val shareItem = menu.findItem(R.id.shareActionItem)
        val bookmarkItem = menu.findItem(R.id.bookmarksActionItem)
        val logoutItem = menu.findItem(R.id.logoutActionItem)
        val signoutItem = menu.findItem(R.id.refresh)

        // Search is shown and enabled only when brand_search_enabled is true and a connection is
        // available; otherwise it is hidden and disabled. Listeners are attached only in the
        // enabled case.
        if (mSearchMenuItem != null) {
            if (resources.getBoolean(R.bool.brand_search_enabled)) {
                if (NetworkUtils.isConnectionAvailable(activity!!)) {
                    mSearchView = mSearchMenuItem!!.actionView as SearchView
                    if (mSearchView != null) {
                        mSearchMenuItem!!.setOnActionExpandListener(mOnActionExpandListener)
                        mSearchView!!.setOnQueryTextListener(mOnQueryTextListener)
                        mSearchView!!.queryHint = resources.getText(R.string.issues_search_hint)

                        // mSearchedstring lives in the companion object, so a query survives this
                        // fragment being recreated; it is replayed here and cleared only when the
                        // search view collapses.
                        // Read first: expanding the view clears its text, which reaches onQueryTextChange.
                        val savedQuery = mSearchedstring
                        if (savedQuery != null && savedQuery.isNotEmpty()) {
                            // filter searchView
                            mSearchMenuItem!!.expandActionView()
                            // Passing true submits the query, so besides the text change this also
                            // reaches onQueryTextSubmit and IssueManager.filterProducts.
                            mSearchView!!.setQuery(savedQuery, true)
                            mSearchView!!.clearFocus()
                        }
                    }
                    mSearchMenuItem!!.isVisible = true
                    mSearchMenuItem!!.isEnabled = true
                } else {
                    mSearchMenuItem!!.isVisible = false
                    mSearchMenuItem!!.isEnabled = false
                }
            } else {
                mSearchMenuItem!!.isVisible = false
                mSearchMenuItem!!.isEnabled = false
            }
        }

        val brandFlavor = "google"
        // Both sides are the same literal, so the settings item is made visible.
        mSettingsMenuItem?.isVisible = "google" == brandFlavor

        // These actions are hidden on this screen regardless of how other screens set them.
        searchItem?.isVisible = false
        shareItem?.isVisible = false
        tocItem?.isVisible = false
        playlistItem?.isVisible = false
        bookmarkItem?.isVisible = false
        logoutItem?.isVisible = false
        signoutItem?.isVisible = false
    }

    override fun onResume() {
        super.onResume()

        // When OAuth is enabled and a role is present, the list is updated for that role and the
        // method returns early. In every other case updateProductList(true) runs.
        if (activity?.resources?.getBoolean(R.bool.app_enable_oauth)!!) {
            if (ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole() != null) {
                IssueManager.getInstance()?.updateProductListWithRole(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole())
                return
            }
        }
        IssueManager.getInstance()?.updateProductList(true)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * The context is cast to Activity, so the fragment must be attached to an activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        mActivity = context as Activity

        // The migration runs on each attach while FulfillmentService returns a service, and that
        // service's storagePath must be non-null for the !! to pass.
        FulfillmentService.getService()?.let { magService ->
            ElMorroMigrator(context, magService.storagePath!!).migrate()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is read back in onCreate under the same key.
        outState.putInt(PAGER_POSITION, currentPagerPosition)
    }

    private val mOnActionExpandListener = object : MenuItem.OnActionExpandListener {

        // The query is cleared on collapse, so the next onPrepareOptionsMenu does not expand the
        // search again. Listeners receive SearchEvent(false).
        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(false))
            mSearchedstring = null
            return true
        }

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(true))
            // Returning true lets the expansion proceed; listeners receive SearchEvent(true).
            return true
        }
    }

    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {

        // Each text change is stored and applied to the current page. For example, typing "ab" on
        // page 1 calls filter("ab") on the downloaded page's adapter, or on downloadedFrag's
        // adapter when that one is null.
        override fun onQueryTextChange(newText: String): Boolean {
            mSearchedstring = newText
            if (currentPagerPosition == 0) {
                if (libraryFragment.fragAdapter() != null) {
                    libraryFragment.fragAdapter()!!.filter.filter(newText)
                } else if (LibraryFolderSectionAdapter.libFrag != null && LibraryFolderSectionAdapter.libFrag!!.fragAdapter() != null) {
                    LibraryFolderSectionAdapter.libFrag!!.fragAdapter()!!.filter.filter(newText)
                }
            } else if (currentPagerPosition == 1) {
                if (libraryFolderDownloadedIssues.fragAdapter() != null) {
                    libraryFolderDownloadedIssues.fragAdapter()!!.filter.filter(newText)
                } else if (LibraryFolderSectionAdapter.downloadedFrag != null && LibraryFolderSectionAdapter.downloadedFrag!!.fragAdapter() != null) {
                    LibraryFolderSectionAdapter.downloadedFrag!!.fragAdapter()!!.filter.filter(newText)
                }
            }
            return true
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            // A submitted query also goes to IssueManager, which must exist because of the !!, and
            // the search field then loses focus.
            IssueManager.getInstance()!!.filterProducts(query)
            if (mSearchView != null) {
                mSearchView!!.clearFocus()
            }
            return true
        }
    }

    companion object {
        const val PAGER_POSITION = "pager_position"
        /**
         * This value is shared by all instances and outlives any one fragment. A null or empty
         * value means onPrepareOptionsMenu replays nothing.
         */
        var mSearchedstring: String? = null
        const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"
    }

}
