/*
 * Shows products from IssueManager's product list as swipeable pages inside a dialog, narrowed
 * either by an integer filter or by one category's issue ids. onCreate reads the filter, the
 * optional category id and the focused product from saved state or from the arguments, builds the
 * adapter and subscribes to product-list changes. onCreateView then binds that adapter to a
 * ViewPager and jumps to the focused page. Page swipes update the focused id and type, and
 * onSaveInstanceState stores the product on the current page. Observers registered in onCreate and
 * onCreateView are removed in onDestroy and onDestroyView.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Dialog
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.views.IssuePreviewPageContainer
import java.util.TreeSet
import net.niiranen.genericfilter.GenericFilter

class IssuePreviewFragment : DialogFragment() {
    private var mPager: ViewPager? = null

    private var mAdapter: IssuePreviewAdapter? = null

    /**
     * Integer filter handed to the adapter's filter when no category is set; it is saved and
     * restored under FILTER_KEY.
     */
    private var mFilter = 0

    /**
     * True only when the arguments or saved state contain CATEGORY_ID_KEY; then mCategoryId picks
     * the category whose issue ids limit the pages.
     */
    private var mHasCategory = false
    private var mCategoryId: Long = 0

    /**
     * Id and type of the product whose page should be shown; the adapter resolves the pair to a
     * pager position.
     */
    private var mFocusedId: Long = 0
    private var mFocusedType = 0

    /**
     * When the shared product list changes, refills the adapter with the list's current filtered
     * data and re-applies the adapter's filter.
     */
    private val mProductDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            Thread(Runnable {
                mAdapter?.let { adapter ->
                    adapter.clear()
                    adapter.addAll(IssueManager.getInstance()!!.productList.filteredData)
                    adapter.updateFilter()
                }
            }).run()
        }
    }

    /**
     * After any adapter data change, such as a filter pass, moves the pager back to the focused
     * product's page. It is registered only between onCreateView and onDestroyView, so mPager is
     * set whenever it fires.
     */
    private val mAdapterDataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            mPager!!.currentItem = mAdapter!!.getPosition(mFocusedId, mFocusedType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the arguments, so a recreated fragment resumes with the filter and
        // page it last showed.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getInt(FILTER_KEY)
            // Bundle.getLong returns 0 for a missing key, so category mode is decided by the key
            // being present, not by the id's value.
            mHasCategory = savedInstanceState.containsKey(CATEGORY_ID_KEY)
            mCategoryId = savedInstanceState.getLong(CATEGORY_ID_KEY)
            mFocusedId = savedInstanceState.getLong(FOCUSED_PRODUCT_ID_KEY)
            mFocusedType = savedInstanceState.getInt(FOCUSED_PRODUCT_TYPE_KEY)
        } else {
            val args = this.arguments
            // The arguments come from newInstance; the category variant stores no FILTER_KEY, so
            // mFilter reads as 0 there and goes unused.
            mFilter = args!!.getInt(FILTER_KEY)
            mHasCategory = args.containsKey(CATEGORY_ID_KEY)
            mCategoryId = args.getLong(CATEGORY_ID_KEY)
            mFocusedId = args.getLong(FOCUSED_PRODUCT_ID_KEY)
            mFocusedType = args.getInt(FOCUSED_PRODUCT_TYPE_KEY)
        }

        val issueManager = IssueManager.getInstance()

        val productList = issueManager!!.productList
        val productInfo = productList.filteredData

        mAdapter = IssuePreviewAdapter(activity!!, productInfo, mFocusedId, mFocusedType)
        // Without a category, the integer filter applies at once. With one, every product is shown
        // first and mCategoryFilter narrows the list once the category arrives.
        if (!mHasCategory) {
            mAdapter!!.filter.filter(mFilter)
        } else {
            mAdapter!!.filter.filter(IssueGridViewAdapter.FILTER_ALL)
            // Fetches all categories, flattens them, keeps the one whose id matches and runs
            // mCategoryFilter with it. If the service is null, the chain is skipped and all
            // products stay visible.
            FulfillmentService.service?.categories
                ?.flatMap(CategoriesToObservable.CATEGORIES_MAPPER)
                ?.filter { x -> x.id == mCategoryId }
                ?.compose(RxUtils.applySchedulers())
                ?.subscribe({ category ->
                    mCategoryFilter.filter(category)
                    mAdapter!!.notifyDataSetChanged()
                }, CategoryErrorLogger.ERROR_LOGGER)
        }

        // Registered only after mAdapter exists, because the observer writes to it; it is removed
        // again in onDestroy.
        productList.registerDataSetObserver(mProductDataObserver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val wind = dialog.window
        // Replaces the dialog window's background with transparent, so only the inflated layout
        // draws behind the pages.
        wind!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.issue_preview_fragment, container, false)

        mPager = view.findViewById<View>(R.id.issue_preview_item_pager) as ViewPager

        // Registered before the adapter is attached, so filter results that arrive later re-focus
        // the pager.
        mAdapter!!.registerDataSetObserver(mAdapterDataSetObserver)
        mPager!!.adapter = mAdapter
        // Keeps two pages on each side of the current one alive.
        mPager!!.offscreenPageLimit = 2
        mPager!!.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val productInfo = mAdapter!!.getProductInfo(position)

                // Records where the user landed, so the next data refresh returns to this page
                // instead of the original focus.
                mFocusedId = productInfo!!.id
                mFocusedType = productInfo.type
            }
        })

        val offset = resources
                .getDimensionPixelSize(R.dimen.issue_preview_negative_page_margin)

        mPager!!.pageMargin = offset

        // The as? cast yields null when the container is another view type, and setViewPager is
        // then skipped.
        val parent = view.findViewById<View>(R.id.pager_container) as? IssuePreviewPageContainer

        parent?.setViewPager(mPager!!)

        // Initial jump to the focused product; mAdapterDataSetObserver only handles later data
        // changes.
        mPager!!.currentItem = mAdapter!!.getPosition(mFocusedId, mFocusedType)

        return view
    }

    override fun onDestroy() {
        val issueManager = IssueManager.getInstance()
        val productList = issueManager!!.productList
        // Balances the registration in onCreate, so list changes stop reaching this fragment's
        // adapter.
        productList.unregisterDataSetObserver(mProductDataObserver)

        val activity = activity
        // Each closed preview counts as one app-rater event, but only inside a AlvaVexActivity.
        if (activity is AlvaVexActivity) {
            val rater = AppRater.getInstance(activity)
            rater.incrementEventHit()
        }

        super.onDestroy()
    }

    override fun onDestroyView() {
        // Balances the registration in onCreateView.
        mAdapter!!.unregisterDataSetObserver(mAdapterDataSetObserver)
        super.onDestroyView()
    }

    override fun onDetach() {
        if (activity == null) {
            return
        }
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(FILTER_KEY, mFilter)
        if (mHasCategory) {
            outState.putLong(CATEGORY_ID_KEY, mCategoryId)
        }
        // Saves the product on the page actually shown rather than mFocusedId. With no product at
        // that position, the focus keys are left out and a restore reads 0 for both.
        val productInfo = mAdapter!!.getProductInfo(mPager!!.currentItem)
        if (productInfo != null) {
            outState.putLong(FOCUSED_PRODUCT_ID_KEY, productInfo.id)
            outState.putInt(FOCUSED_PRODUCT_TYPE_KEY, productInfo.type)
        }
    }

    /**
     * Keeps only the adapter products whose id appears in the category's issue_ids. Publishing
     * then replaces the adapter data and notifies, which makes mAdapterDataSetObserver re-focus
     * the pager.
     */
    internal var mCategoryFilter: GenericFilter<Category> = object : GenericFilter<Category>() {
        private var mFilterConstraint: Category? = null

        override fun performFiltering(constraint: Category): Filter.FilterResults {
            mFilterConstraint = constraint

            val results = Filter.FilterResults()

            val adapter = mAdapter

            // Empty adapter data, or a category without issue_ids, gives count 0 and no values, so
            // publishResults leaves the adapter empty.
            if (!adapter!!.data.isEmpty() && mFilterConstraint != null && mFilterConstraint!!.issue_ids != null) {
                // The TreeSet orders matches by productInfoComparator and drops any two products
                // it compares as equal.
                val result = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
                for (p in adapter.data) {
                    // Example: with issue_ids {3, 7} and products with ids 1, 3, 5 and 7, only 3
                    // and 7 are kept.
                    if (mFilterConstraint!!.issue_ids!!.contains(p.id)) {
                        result.add(p)
                    }
                }

                results.count = result.size
                results.values = result
            } else {
                results.count = 0
            }

            return results
        }

        override fun publishResults(constraint: Category, filterResults: Filter.FilterResults) {
            val adapter = mAdapter

            // The data is cleared before the refill, so the results replace the old list instead
            // of adding to it.
            adapter!!.data.clear()

            if (filterResults.count != -1 && filterResults.values != null) {
                @Suppress("UNCHECKED_CAST")
                mAdapter!!.data.addAll(filterResults.values as TreeSet<ProductInfo>)
            }

            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        val LOG_TAG = IssuePreviewAdapter::class.java.simpleName

        private val FILTER_KEY = "filter"
        private val FOCUSED_PRODUCT_ID_KEY = "focused_product_id"
        private val FOCUSED_PRODUCT_TYPE_KEY = "focused_product_type"
        private val CATEGORY_ID_KEY = "category_id"

        /**
         * Filter-mode factory: it stores no category key, so onCreate takes the integer-filter
         * path.
         */
        fun newInstance(filter: Int, focusedId: Long, focusedType: Int): IssuePreviewFragment {
            val result = IssuePreviewFragment()
            result.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle)
            val args = Bundle()
            args.putInt(FILTER_KEY, filter)
            args.putLong(FOCUSED_PRODUCT_ID_KEY, focusedId)
            args.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedType)
            result.arguments = args
            return result
        }

        /**
         * Category-mode factory: only the category's id is stored, and that key's presence makes
         * onCreate fetch the category and filter by its issue ids.
         */
        fun newInstance(category: Category, focusedId: Long, focusedType: Int): IssuePreviewFragment {
            val result = IssuePreviewFragment()
            result.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle)
            val args = Bundle()
            args.putLong(CATEGORY_ID_KEY, category.id)
            args.putLong(FOCUSED_PRODUCT_ID_KEY, focusedId)
            args.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedType)
            result.arguments = args
            return result
        }
    }
}
