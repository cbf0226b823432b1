/*
 * Pages through issue previews in a ViewPager using two sorted sets ordered by the shared
 * productInfoComparator: mData holds every product and data holds the filtered subset that the
 * pager shows. put, remove, replace, addAll and clear change only mData, under mLock. The pager
 * sees those changes only after updateFilter runs ProductFilter, whose publishResults refills data
 * and calls notifyDataSetChanged. instantiateItem finds each item by its position in data, and it
 * reuses views that destroyItem pushed onto a stack before it inflates new ones.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import java.util.Stack
import java.util.TreeSet
import net.niiranen.genericfilter.GenericFilter

class IssuePreviewAdapter constructor(private val mContext: Context, initialData: Set<ProductInfo>?, private val mFocusedId: Long, private val mFocusedType: Int) : PagerAdapter(), Filterable {

    /**
     * The mutators and the filtering loop both take this lock, so mData is not changed while it is
     * being iterated.
     */
    private val mLock = Any()

    // set containing the filtered items
    val data: TreeSet<ProductInfo>

    /**
     * While an image loads, or when the URI is empty, the brand background colour is shown; a
     * failed load shows the default cover thumbnail.
     */
    private val mDisplayImageOptions = DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.color.brand_background_color) // resource or drawable
            .showImageOnLoading(R.color.brand_background_color) // resource or drawable
            .showImageOnFail(R.drawable.issue_cover_thumbnail) // resource or drawable
            .cacheInMemory(true).cacheOnDisk(true)
            .displayer(FadeInBitmapDisplayer(250))
            .build()

    // stack containing all recycled views
    private val mRecycledViews = Stack<View>()

    // set containing all items
    private val mData = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
    private val mFilter: ProductFilter

    /**
     * Templates 1, 2 and 4 share one layout and every other template uses the default one.
     * Recycled views keep the layout they were first inflated with.
     */
    private fun layoutTemplate() = if (IssueManager.instance!!.template_type == "template_1" || IssueManager.instance!!.template_type == "template_2" || IssueManager.instance!!.template_type == "template_4") {
        R.layout.issue_preview_item_template_1
    } else {
        R.layout.issue_preview_item
    }

    init {
        if (initialData != null) {
            mData.addAll(initialData)
        }

        // Until the first filter pass, data is an unfiltered copy of the initial items.
        data = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
        data.addAll(mData)
        mFilter = ProductFilter()
    }

    /**
     * Returns true if at least one item was new. Items that the comparator ranks equal to existing
     * ones are ignored.
     */
    fun addAll(productInfoCollection: Collection<ProductInfo>): Boolean =
            synchronized(mLock) {
                mData.addAll(productInfoCollection)
            }

    fun clear() {
        synchronized(mLock) {
            mData.clear()
        }
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Walks data in sorted order and returns the index of the first item matching both id and
     * type. With no match it returns data.size: for three items the result is 3, one past the last
     * page.
     */
    fun getPosition(id: Long, type: Int): Int {
        var pos = 0
        for (docInfo in data) {
            if (docInfo.id == id && docInfo.type == type) {
                return pos
            }
            pos++
        }
        return pos
    }

    /**
     * This is a linear walk, and it returns null for any position outside 0 until data.size.
     */
    fun getProductInfo(position: Int): ProductInfo? {
        var pos = 0
        for (doc in data) {
            if (pos == position) {
                return doc
            }
            pos++
        }
        return null
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * The detached view goes on the stack so the next instantiateItem can reuse it instead of
     * inflating a new one.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        val image = ViewHolder.get<ImageView>(view, R.id.image)
        if (image != null) ImageLoader.getInstance().cancelDisplayTask(image)
        container.removeView(view)
        mRecycledViews.push(view)
    }

    /**
     * Instantiates the corresponding view in the data set, however it will try to recycle
     * any existing view instead of always creating a new view.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        // attempt to reuse any existing view
        if (mRecycledViews.isEmpty()) {
            // A new view is inflated only when no recycled view is available.
            view = LayoutInflater.from(mContext).inflate(layoutTemplate(), container, false)
        } else {
            view = mRecycledViews.pop()
        }

        val item = ViewHolder.get<ProductPreviewItemView>(view, R.id.issue_preview_item_frame)
        val info = getProductInfo(position)

        val title = ViewHolder.get<TextView>(item!!, R.id.product_title)
        val desc_title = ViewHolder.get<TextView>(item, R.id.product_description)
        val favorite_button = ViewHolder.get<FavoriteStarView>(item, R.id.favorite_button)
        val pb = ViewHolder.get<ProgressBar>(item, R.id.download_progress)
        val extractTextView = ViewHolder.get<TextView>(item, R.id.extract_txt)
        val extractProgressTextView = ViewHolder.get<TextView>(item, R.id.extract_progress_txt)
        item.setProduct(info)

        // The bar is set only while the item is downloading. A downloadProgress of (40, 200) gives
        // max 200 and progress 40, both truncated to Int.
        if (info!!.state == ProductInfo.STATE_DOWNLOADING || info.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            val download_progress = info.downloadProgress

            if (download_progress != null) {
                pb!!.max = download_progress.second.toInt()
                pb.progress = download_progress.first.toInt()
            }
        }

        if (info.state == ProductInfo.STATE_DECOMPRESSING) {
            extractTextView!!.visibility = View.VISIBLE
            extractProgressTextView!!.visibility = View.VISIBLE
        }

        item.onProductInfoChanged()

        title!!.text = info.title
        desc_title!!.text = info.description

        container.addView(view)

        return view
    }

    /**
     * Returns true only if no equal item was present. An existing equal item is kept unchanged, so
     * use replace to store newer data.
     */
    fun put(info: ProductInfo): Boolean =
            synchronized(mLock) {
                mData.add(info)
            }

    fun remove(productInfo: ProductInfo): Boolean =
            synchronized(mLock) {
                mData.remove(productInfo)
            }

    /**
     * An absent item is simply added. A present one is removed first, so the new instance with its
     * updated fields takes the equal slot. Either way, the pager shows the change only after
     * updateFilter.
     */
    fun replace(info: ProductInfo): Boolean =
            synchronized(mLock) {
                if ((!mData.contains(info)) || mData.remove(info))
                    mData.add(info)
                else
                    false
            }

    /**
     * This replays the last constraint, or 0 (FILTER_ALL) if none was set, so data catches up with
     * changes made to mData.
     */
    fun updateFilter() {
        // apply current filter
        mFilter.filter(mFilter.mFilterConstraint)
    }

    override fun getFilter(): ProductFilter {
        return mFilter
    }

    inner class ProductFilter : GenericFilter<Int?>() {

        /**
         * The last constraint is remembered so updateFilter can replay it.
         */
        var mFilterConstraint: Int = 0

        override fun performFiltering(constraint: Int?): Filter.FilterResults {
            // Callers must pass a non-null constraint.
            mFilterConstraint = constraint!!
            val results = Filter.FilterResults()

            // With no products the result carries a count of 0 and no values, so publishResults
            // leaves data empty.
            if (mData.isEmpty()) {
                results.count = 0
                return results
            }

            val filteredItems = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
            synchronized(mLock) {
                for (info in mData) {
                    // FILTER_ENTITLED keeps only entitled items.
                    if (constraint == FILTER_ENTITLED) {
                        if (info.isEntitled) {
                            filteredItems.add(info)
                        }
                    } else if (constraint == FILTER_ALL) {
                        // FILTER_ALL keeps items shown in the issues grid, except type 1 items
                        // that are already entitled.
                        if (info.displayInIssuesGridView()) {
                            if (info.type == 1) {
                                if (!info.isEntitled) {
                                    filteredItems.add(info)
                                }
                            } else {
                                filteredItems.add(info)
                            }
                        }
                    } else if (constraint == FILTER_ONLY_FOCUSED) {
                        // Keeps only the item matching the id and type given to the constructor.
                        if (info.type == mFocusedType && info.id == mFocusedId) {
                            filteredItems.add(info)
                        }
                    } else {
                        // Any other constraint, such as 2, keeps every item.
                        filteredItems.add(info)
                    }
                }
            }

            results.count = filteredItems.size
            results.values = filteredItems
            return results
        }

        override fun publishResults(constraint: Int?, filterResults: Filter.FilterResults) {
            this@IssuePreviewAdapter.data.clear()
            // A count of -1 restores every item from mData; any other count copies the result set
            // when one is present.
            if (filterResults.count != -1) {
                if (filterResults.values != null) {
                    this@IssuePreviewAdapter.data.addAll(filterResults.values as TreeSet<ProductInfo>)
                }
            } else {
                this@IssuePreviewAdapter.data.addAll(this@IssuePreviewAdapter.mData)
            }
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the new
            // data.
            notifyDataSetChanged()
        }
    }

    companion object {
        val FILTER_ALL = 0
        val FILTER_ENTITLED = 1
        val FILTER_ONLY_FOCUSED = 3
    }
}
