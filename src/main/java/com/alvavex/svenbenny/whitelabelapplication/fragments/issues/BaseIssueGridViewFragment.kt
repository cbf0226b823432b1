/*
 * Shows the shared product list as a RecyclerView grid, with a full-width header row and an
 * empty-state message, and leaves the adapter and its filter constraint to subclasses. onCreate
 * builds the adapter through createAdapter, registers a DataSetObserver on the product list and
 * subscribes to EventBus, and onDestroy undoes both. onCreateView relies on that adapter already
 * existing. The adapter is reloaded from productList.filteredData when the product data changes or
 * a RefreshBaseAdapterEvent arrives, and it is filtered again with constraint at those points and
 * on every resume. SearchEvent switches the empty-state text and tells the adapter whether search
 * is open.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.RefreshBaseAdapterEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment

import de.greenrobot.event.EventBus

/**
 * FilterType is the type of the value that subclasses return from constraint and that is handed to
 * the adapter's filter.
 */
abstract class BaseIssueGridViewFragment<FilterType> : Fragment(), IssuesFragmentAdapter.TitleFragment {
    /**
     * Returned by getTitle and set by the subclass constructors that take a title.
     */
    var mTitle: String? = null

    lateinit var emptyView: RelativeLayout
    var mAdapter: BaseIssueGridViewAdapter<FilterType>? = null
    /**
     * Created in onCreate on the main looper; it is open so subclasses can override it.
     */
    open lateinit var mHandler: Handler
    lateinit var mIssueGridView: RecyclerView

    override fun getTitle(): String? {
        return this.mTitle
    }

    /**
     * Picks the grid column count from the template type: "template_2" reads
     * library_grid_template_2, and every other value, unknown ones included, reads
     * library_grid_items. It throws if IssueManager.instance is null.
     */
    private fun spanTemplateCount(): Int {
        return when {
            IssueManager.instance!!.template_type == "template_1" -> {
                resources.getInteger(R.integer.library_grid_items)
            }
            IssueManager.instance!!.template_type == "template_2" -> {
                resources.getInteger(R.integer.library_grid_template_2)
            }
            IssueManager.instance!!.template_type == "template_3" -> {
                resources.getInteger(R.integer.library_grid_items)
            }
            IssueManager.instance!!.template_type == "template_4" -> {
                resources.getInteger(R.integer.library_grid_items)
            }
            else -> {
                resources.getInteger(R.integer.library_grid_items)
            }
        }
    }

    /**
     * The adapter is created here, before any view exists, so that onCreateView and the observers
     * can use mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler(Looper.getMainLooper())
        val productList = IssueManager.instance!!.productList
        mAdapter = createAdapter(productList)
        mAdapter?.let {
            // Number of columns
            val columnCount = resources.getInteger(R.integer.library_grid_items)
            it.setNumColumns(columnCount)
        }

        productList.registerDataSetObserver(mProductDataObserver)
        EventBus.getDefault().register(this)

    }

    /**
     * intializes and creates the gridview so it can be used
     * */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.issue_list_view, container, false)
        emptyView = rootView.findViewById(R.id.empty_view)
        mIssueGridView = rootView.findViewById(R.id.store_library_issues)
        val columnsCount = spanTemplateCount()
        val layoutManager = GridLayoutManager(activity!!, columnsCount)
        // An item takes one cell and the header takes the whole row. For example, with 3 columns
        // the header spans 3 and each row below it holds 3 items.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = mAdapter!!.getItemViewType(position)
                return if (type == BaseIssueGridViewAdapter.TYPE_ITEM) {
                    1 // Default span size for items
                } else if (type == BaseIssueGridViewAdapter.TYPE_HEADER) {
                    layoutManager.spanCount // Expand the header to span the full width
                } else {
                    -1
                }
            }
        })

        mIssueGridView.layoutManager = layoutManager
        mIssueGridView.itemAnimator = DefaultItemAnimator()
        // The dimension is cut to whole pixels before SpacesItemDecoration splits it.
        val spacing = resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        mIssueGridView.addItemDecoration(
            SpacesItemDecoration(spacing))
        // When a subclass supplies no header, an empty View is passed instead, so the adapter is
        // always given a header view.
        var header = getHeaderView(inflater, container)
        if (header == null) {
            header = View(activity)
        }
        mAdapter!!.headerView(header)
        mIssueGridView.adapter = mAdapter

        // The first empty-state text follows the search state of a parent IssuesFragment. Any
        // other parent gets the default text.
        val view = emptyView.findViewById<TextView>(R.id.empty_view_text)
        val fragment = parentFragment
        if (fragment is IssuesFragment) {
            if (fragment.isSearchOpen) {
                view.setText(R.string.issues_search_empty)
            } else {
                view.setText(R.string.issues_search_default)
            }
        } else {
            view.setText(R.string.issues_search_default)
        }

        return rootView
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        IssueManager.instance!!.productList.unregisterDataSetObserver(mProductDataObserver)
    }

    /**
     * Does nothing once the view is gone. Otherwise it updates the text and passes the search flag
     * and emptyView to the adapter, which decides how to use them.
     */
    open fun onEventMainThread(event: SearchEvent) {
        val rootView = view
        if (rootView != null) {
            val emptyText = rootView.findViewById<TextView>(R.id.empty_view_text)
            if (event.searchIsOpen) {
                emptyText.setText(R.string.issues_search_empty)
                mAdapter!!.searchOpen(true, this.emptyView)
            } else {
                emptyText.setText(R.string.issues_search_default)
                mAdapter!!.searchOpen(false, this.emptyView)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies the subclass constraint again every time the fragment returns to the foreground.
        mAdapter!!.filter.filter(constraint)
    }

    abstract val constraint: FilterType?

    abstract fun reachedListViewTop(enabled: Boolean)

    /**
     * Called once, from onCreate, with the product list taken from IssueManager.
     */
    abstract fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<FilterType>

    /**
     * User can override this method to create a header view
     *
     * @param inflater  layout inflater
     * @return {@link View}
     */
    open fun getHeaderView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return null
    }

    /**
     * Reloads the adapter from the product list's filtered data and then filters it again with the
     * current constraint. The block runs through Thread.run, so it executes on the thread that
     * delivered the change.
     */
    private val mProductDataObserver: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            Thread {
                if (mAdapter != null) {
                    mAdapter!!.clear()
                    mAdapter!!.addAll(IssueManager.instance!!.productList.filteredData)
                    mAdapter!!.filter.filter(constraint)
                }
            }.run()
        }
    }

    /**
     * Does the same reload as the data observer, but only when the event's refresh flag is set,
     * and with null-safe access to the adapter.
     */
    fun onEventMainThread(event: RefreshBaseAdapterEvent) {
        if (event.refresh) {
            mAdapter?.clear()
            mAdapter?.let {
                it.addAll(IssueManager.instance!!.productList.filteredData)
            }
            mAdapter?.filter?.let {
                it.filter(constraint)
            }
        }
    }


    /**
     * Each non-header item gets half the spacing on its left and right, so two neighbours end up a
     * full space apart. For example, a space of 16 gives 8 on each side and a 16 gap between
     * items. Every item gets a full space below it.
     */
    inner class SpacesItemDecoration(var space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            val viewType = parent.adapter!!.getItemViewType(position)
            // The header gets no offsets, so it stays flush with the edges of the list.
            if (viewType == BaseIssueGridViewAdapter.TYPE_HEADER) {
                outRect.top = 0
                outRect.left = 0
                outRect.right = 0
                outRect.bottom = 0
            } else {
                outRect.left = space / 2
                outRect.right = space / 2
                outRect.bottom = space
                // Add top margin only for the first item to avoid double space between items
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = space
                } else {
                    outRect.top = 0
                }
            }

        }

    }
}
