/*
 * Binds a set of ProductInfo issues to a RecyclerView grid. Position 0 is a header view and every
 * later position is an issue cell. Items are kept in two TreeSets ordered by
 * ProductInfoComparator. The synchronized mutators and the getProductItem lookups use set, while
 * rows are counted and bound from mFilteredData, which the constructor fills from set.
 * onBindViewHolder sizes each cell from the RecyclerView width and column count, fills its views
 * and picks click listeners by content type. Call setFilter before getFilter and headerView before
 * the header row is created, and attach the adapter before any item row binds.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import de.greenrobot.event.EventBus

import java.util.Comparator
import java.util.TreeSet

import net.niiranen.genericfilter.GenericFilter

/**
 * Subclasses supply onFilterResults; FilterType is the constraint type that the GenericFilter
 * works with.
 */
abstract class BaseIssueGridViewAdapter<FilterType>
(val mContext: Context, data: Set<ProductInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable
{
    // getFilter returns this lateinit field, so setFilter must run first or the read throws.
    lateinit var mFilter: GenericFilter<FilterType>
    // Rows are read from this set. It is filled once from set in init, while put, remove, replace,
    // addAll and clear change only set.
    val mFilteredData: TreeSet<ProductInfo>
    // Divides both the RecyclerView width and the margin in onBindViewHolder, so it must be
    // non-zero whenever item rows bind.
    var mNumColumns: Int = 0
    val mDisplayImageOptions: DisplayImageOptions
    // Monitor for the methods that change set; each of them runs its change inside
    // synchronized(mLock).
    val mLock = Any()
    // A TreeSet treats two products as the same element when the comparator returns 0, so a
    // product that ranks equal to one already stored is not added.
    val set = TreeSet(productInfoComparator)
    // Assigned in onAttachedToRecyclerView; its width is read on every item bind, and reading it
    // before assignment throws because it is lateinit.
    lateinit var recyclerView: RecyclerView
    // Read in onBindViewHolder with the product id, as a string, for the key.
    var mBadgePrefs: SharedPreferences
    val mHandler: Handler
    var isSearchOpen = false
    // Only updated while a row binds; searchOpen stores it.
    var noDataView: RelativeLayout? = null
    // Dereferenced with !! when the header holder is created, so headerView() must have supplied
    // it by then.
    var headerView: View? = null

    // Chosen on every read from IssueManager's template_type; any value other than template_1 to
    // template_4 falls back to issue_list_item. It is read when an item holder is created, so a
    // later template change reaches only newly created holders.
    private val layoutTemplate: Int
        get()
        {
            var template = R.layout.issue_list_item
            if(IssueManager.instance!!.template_type == "template_1")
            {
                template = R.layout.issue_list_item_template_1
            }
            else if (IssueManager.instance!!.template_type == "template_2")
            {
                template = R.layout.issue_list_item_template_2
            }
            else if (IssueManager.instance!!.template_type == "template_3")
            {
                template = R.layout.issue_list_item_template_3
            }
            else if (IssueManager.instance!!.template_type == "template_4")
            {
                // template_4 shares the template_1 item layout
                template = R.layout.issue_list_item_template_1
            }
            return template
        }

    // Hook for subclasses that takes a constraint and a result set; either argument may be null.
    abstract fun onFilterResults(constraint: FilterType?, filterResults: TreeSet<ProductInfo>?)

    // Copies data into set, then set into mFilteredData, so both start with the same items in
    // comparator order.
    init
    {
        set.addAll(data)
        mFilteredData = TreeSet(productInfoComparator)
        mFilteredData.addAll(set)
        mNumColumns = mContext.resources.getInteger(R.integer.library_grid_items)

        // Empty URIs and pending loads show the brand background colour, and failed loads show the
        // default cover thumbnail. Images are cached in memory and on disk and fade in over 250
        // ms.
        val options = DisplayImageOptions.Builder().showImageForEmptyUri(R.color.brand_background_color).showImageOnLoading(R.color.brand_background_color).showImageOnFail(R.drawable.issue_cover_thumbnail).cacheInMemory(true).cacheOnDisk(true).displayer(FadeInBitmapDisplayer(250)).build()
        mDisplayImageOptions = options

        // Mode 0 opens a private preferences file named by IssueManager.BADGE_NEW.
        mBadgePrefs = mContext.getSharedPreferences(IssueManager.BADGE_NEW, 0)
        mHandler = Handler(Looper.getMainLooper())
    }

    // Returns true if at least one product was new to set under the comparator.
    fun addAll(productInfoCollection: Collection<ProductInfo>): Boolean
    {
        synchronized(mLock) {
            return set.addAll(productInfoCollection)
        }
    }

    fun clear()
    {
        synchronized(mLock) {
            set.clear()
        }
    }

    // Returns the mFilteredData instance itself, typed as a read-only Set.
    fun getData(): Set<ProductInfo>
    {
        return mFilteredData
    }

    // Walks mFilteredData in order and returns the element at index position - 1, which matches
    // the header offset. Position 0 gives null, position 1 gives the first product, and a position
    // past the last product gives null. Cost grows linearly with the position.
    fun getItem(position: Int): ProductInfo?
    {
        val entryIterator = mFilteredData.iterator()
        var i = 0
        while (entryIterator.hasNext())
        {
            val nextElement = entryIterator.next()
            if (i == position - 1)
            {
                return nextElement
            }
            i++
        }
        return null
    }

    // Ids are adapter positions, so an id names a row slot rather than a product.
    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }

    fun getNumColumns(): Int
    {
        return mNumColumns
    }

    // Linear scan of set, not of the filtered rows, for a matching id. A null key never matches,
    // so it returns null.
    fun getProductItem(issueKey: Long?): ProductInfo?
    {
        for (pitem in set)
        {
            val key = pitem.id
            if (issueKey != null && issueKey == key)
            {
                return pitem
            }
        }
        return null
    }

    // Linear scan of set for the first product whose issueDirectory equals the argument; returns
    // null when none does.
    fun getProductItem(issueDirectory: String): ProductInfo?
    {
        for (pitem in set)
        {
            if (issueDirectory == pitem.issueDirectory)
            {
                return pitem
            }
        }
        return null
    }

    override fun getFilter(): GenericFilter<FilterType>
    {
        return mFilter
    }

    // Only position 0 is the header; every other position is an item cell.
    override fun getItemViewType(position: Int): Int
    {
        return when (position)
        {
            0 ->
            {
                TYPE_HEADER
            }

            else ->
            {
                TYPE_ITEM
            }
        }
    }

    // Adds one row for the header, so an empty data set still yields a count of 1.
    override fun getItemCount(): Int
    {
        return mFilteredData.size + 1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    // Also runs for the header holder, so with empty data the single header bind still updates
    // noDataView.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // With the header offset, position size is the last item row, so the loader-hide event
        // fires when the final row is bound; an empty set never fires it.
        if(mFilteredData.isNotEmpty() && position == mFilteredData.size)
        {
            EventBus.getDefault().post(HideLoaderForIssuesEvent(true))
        }

        // The no-results view is shown only while search is open and the filtered set is empty,
        // and is hidden otherwise.
        if(isSearchOpen && mFilteredData.size == 0 && noDataView != null)
        {
            noDataView!!.visibility = View.VISIBLE
        }
        else
        {
            if (noDataView != null)
            {
                noDataView!!.visibility = View.GONE
            }
        }
        // Header holders get nothing beyond the loader and no-results checks above.
        if (holder !is BaseHeaderViewHolder)
        {
            val baseHolder = holder as BaseViewHolder
            // For a 1080 px list, 3 columns and a 16 px margin: width = 360, margin = 16 + 16 / 3
            // = 21 with integer division, so widthWithMargin = 339.
            val width = (recyclerView.width / mNumColumns)
            val margin = mContext.resources.getDimension(R.dimen.library_horizontal_margin).toInt() + mContext.resources.getDimension(R.dimen.library_horizontal_margin).toInt() / mNumColumns
            val widthWithMargin = width - margin

            // setProduct receives the item even when it is null; the early return comes after it.
            val pItem = getItem(position)
            val view = baseHolder.view as ProductItemView
            view.setProduct(pItem)

            if (pItem == null) return

            // Progress is applied only in the two downloading states and only when
            // downloadProgress exists. Its first value becomes the progress and its second the
            // max, both truncated to Int.
            if (pItem.state == ProductInfo.STATE_DOWNLOADING || pItem.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ)
            {
                val downloadProgress = pItem.downloadProgress
                if (downloadProgress != null)
                {
                    baseHolder.downloadProgressBar!!.max = downloadProgress.second.toInt()
                    baseHolder.downloadProgressBar!!.progress = downloadProgress.first.toInt()
                }
            }

            view.onProductInfoChanged()
            if (baseHolder.badgeView != null)
            {
                // A missing key counts as false, so the badge stays hidden until the preference is
                // set true.
                val active = mBadgePrefs.getBoolean(pItem.id.toString(), false)
                baseHolder.badgeView!!.visibility = if (active) View.VISIBLE else View.GONE
            }

            if (baseHolder.favoriteButton != null)
            {
                // Products of type 1 hide the favourite star; others show it with their stored
                // favourite state.
                if (pItem.type == 1)
                {
                    baseHolder.favoriteButton!!.visibility = View.GONE
                }
                else
                {
                    // The listener is detached before isChecked is set and attached afterwards, so
                    // restoring the state does not report through a listener left by an earlier
                    // item in this recycled holder.
                    baseHolder.favoriteButton!!.setOnCheckedChangeListener(null)
                    // isFavorite is dereferenced with !!, so it must be set on every product that
                    // is not of type 1.
                    baseHolder.favoriteButton!!.isChecked = pItem.isFavorite!!
                    baseHolder.favoriteButton!!.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(pItem, baseHolder.badgeView!!, mContext as AlvaVexActivity))
                }
            }
            // Decompressing items relabel the cancel button with the extracting text.
            if (pItem.state == ProductInfo.STATE_DECOMPRESSING)
            {
                baseHolder.cancelButton!!.setText(R.string.progressive_notification_content_text_extracting)
            }
            // Issue actions close any open folder browser through the activity's fragment manager.
            val fm = (mContext as? FragmentActivity)?.supportFragmentManager
            // fm is null when the context is not a FragmentActivity and is passed on as is. This
            // listener dereferences badgeView with !!, so every item layout needs badge_frame.
            baseHolder.downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(pItem, baseHolder.badgeView!!, fm))
            baseHolder.cancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(pItem, baseHolder.badgeView, fm))
            baseHolder.purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(pItem, baseHolder.badgeView, fm))
            // Read button by content type: html opens the zip reader, pdf the PDF reader and grid
            // the grid reader. Anything else, including null and video, gets the generic reader.
            if(pItem.contentType != null && pItem.contentType!!.equals("html"))
            {
                baseHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(pItem, baseHolder.badgeView, fm))
            }
            else if(pItem.contentType != null && pItem.contentType!!.equals("pdf"))
            {
                baseHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(pItem, baseHolder.badgeView, fm))
            }
            else if(pItem.contentType != null && pItem.contentType!!.equals("grid"))
            {
                baseHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(pItem, baseHolder.badgeView, fm))
            }
            else
            {
                baseHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(pItem, baseHolder.badgeView, fm))
            }
            // The play button gets a listener only for video items.
            if(pItem.contentType != null && pItem.contentType.equals("video"))
            {
                baseHolder.playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(pItem, baseHolder.badgeView, fm))
            }
            ImageLoader.getInstance().displayImage(pItem.coverUrl, baseHolder.thumbNail, mDisplayImageOptions)
            // Cover height is the cell width minus twice the grid padding, times 1.33. With
            // widthWithMargin 339 and 8 px padding: (339 - 16) * 1.33 = 429.59, stored as 429 px.
            val thumbnailHeight = (widthWithMargin * 1f - mContext.resources.getDimension(R.dimen.grid_item_padding) * 2) * 1.33f
            val frameLayoutParams = baseHolder.thumbNailFrame!!.layoutParams
            frameLayoutParams.height = thumbnailHeight.toInt()
            baseHolder.thumbNailFrame!!.layoutParams = frameLayoutParams
            // Unlike the read button, the thumbnail plays video items. Unmatched or null types
            // fall back to ThumbNailClickListener.
            if(pItem.contentType != null && pItem.contentType.equals("html"))
            {
                baseHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(pItem, baseHolder.badgeView, fm))
            }
            else if(pItem.contentType != null && pItem.contentType.equals("pdf"))
            {
                baseHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(pItem, baseHolder.badgeView, fm))
            }
            else if(pItem.contentType != null && pItem.contentType.equals("video"))
            {
                baseHolder.thumbNail!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(pItem, baseHolder.badgeView, fm))
            }
            else if(pItem.contentType != null && pItem.contentType.equals("grid"))
            {
                baseHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(pItem, baseHolder.badgeView, fm))
            }
            else
            {
                baseHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ThumbNailClickListener(pItem, baseHolder.badgeView, fm))
            }
            // The title view is required by the !! here; the description view is optional.
            baseHolder.issueTitle!!.text = pItem.title
            if (baseHolder.issueDesc != null)
            {
                baseHolder.issueDesc!!.text = pItem.description
            }
            // Tap-to-read always uses the generic reader, whatever the content type.
            baseHolder.tapToRead!!.setOnClickListener(ItemViewHelper.ReadClickListener(pItem, baseHolder.badgeView, fm))


        }
    }

    // Any view type other than TYPE_ITEM gets the header holder, which wraps headerView rather
    // than inflating a layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if (viewType == TYPE_ITEM)
        {
            val view = LayoutInflater.from(parent.context).inflate(layoutTemplate, parent, false)
            return BaseViewHolder(view)
        }
        return BaseHeaderViewHolder(headerView!!)
    }

    // Returns false when set already holds a product the comparator ranks equal; the stored one
    // stays.
    fun put(product: ProductInfo): Boolean
    {
        synchronized(mLock) {
            return set.add(product)
        }
    }

    fun remove(productInfo: ProductInfo): Boolean
    {
        synchronized(mLock) {
            return set.remove(productInfo)
        }
    }

    // TreeSet.add keeps an equal element that is already stored, so a match is removed first to
    // store the new instance. Returns false only if that removal fails, otherwise the result of
    // add.
    fun replace(product: ProductInfo): Boolean
    {
        synchronized(mLock) {
            if (set.contains(product) && !set.remove(product))
            {
                return false
            }
            return set.add(product)
        }
    }

    // Stores the search state and the no-results view; they take effect at the next row bind.
    fun searchOpen(shouldOpen: Boolean, noResultLayout: RelativeLayout)
    {
        isSearchOpen = shouldOpen
        noDataView = noResultLayout
    }

    fun setFilter(filter: GenericFilter<FilterType>)
    {
        mFilter = filter
    }

    // Rebinds every row so that cell widths and cover heights are recomputed for the new count.
    fun setNumColumns(numColumns: Int)
    {
        mNumColumns = numColumns
        notifyDataSetChanged()
    }

    // Stored for the header holder that onCreateViewHolder builds.
    fun headerView(hView: View?)
    {
        headerView = hView
    }

    // Looks up each subview once, when the holder is created. All are nullable, but
    // onBindViewHolder uses !! on the download, cancel, purchase and read buttons, the thumbnail,
    // its frame, the title, tap-to-read and the badge, so every item template must contain them.
    class BaseViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    {
        val thumbNail = ViewHolder.get<View>(view, R.id.image) as ImageView?
        val thumbNailFrame = ViewHolder.get<View>(view, R.id.issue_thumbnail_frame)
        val issueTitle = ViewHolder.get<View>(view, R.id.product_title) as TextView?
        val issueDesc = ViewHolder.get<View>(view, R.id.product_description) as TextView?
        val downloadText = ViewHolder.get<View>(view, R.id.download_textview) as TextView?
        val badgeView = ViewHolder.get<View>(view, R.id.badge_frame)
        val purchaseButton = ViewHolder.get<View>(view, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get<View>(view, R.id.download_button) as Button?
        val cancelButton = ViewHolder.get<View>(view, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get<View>(view, R.id.read_button) as Button?
        val playButton = ViewHolder.get<View>(view, R.id.play_button) as Button?
        val favoriteButton = ViewHolder.get<View>(view, R.id.favorite_button) as FavoriteStarView?
        val downloadProgressBar = ViewHolder.get<View>(view, R.id.download_progress) as ProgressBar?
        val mExtractingTxt = ViewHolder.get<View>(view, R.id.extract_txt) as TextView?
        val mExtractingProgress = ViewHolder.get<View>(view, R.id.extract_progress_txt) as TextView?
        val tapToRead = ViewHolder.get<View>(view, R.id.tap_to_read) as TextView?
    }

    // Wraps the supplied header view; the adapter binds nothing into it.
    class BaseHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    companion object
    {
        // Returned by getItemViewType and checked in onCreateViewHolder to choose between the
        // header and an item cell.
        val TYPE_ITEM = 1
        val TYPE_HEADER = 0
        val ISSUE_READ_STATE = "UnreadIssues"
        val ADAPTER_SETTINGS = "AlvaVexStoreItemViewStates"

        // Each access builds a new ProductInfoComparator, so set and mFilteredData each hold their
        // own instance.
        val productInfoComparator: Comparator<ProductInfo>
            get() = ProductInfoComparator()
    }

}
