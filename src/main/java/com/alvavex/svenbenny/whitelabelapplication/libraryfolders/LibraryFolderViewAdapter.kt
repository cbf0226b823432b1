/*
 * Backs a library grid of folders and issues. The list passed in holds SubFolders and ProductInfo
 * items, and the adapter packs them numColumns to a row, so each adapter position is one
 * horizontal LinearLayout row rather than one item. getView sizes the cells from the parent width,
 * getItemRow fills or recycles a row's cells, and getItemView binds each cell either as a folder
 * tile that opens LibraryFolderViewDialog or as an issue tile wired to ItemViewHelper listeners.
 * FolderFilter searches the list given at construction and replaces mData with the matches,
 * gathering nested hits in tempSubFolderList and tempIssuesList, which performFiltering drains
 * before it returns.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import java.util.Locale
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Folders.SubFolders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * mData is the list the grid shows and is replaced by filter results. mActivity is cast to
 * FragmentActivity when issue listeners are built or a folder is clicked, and to AlvaVexActivity
 * when a favorite star is bound.
 */
class LibraryFolderViewAdapter(var mActivity: Activity, var mData: List<Any>) : BaseAdapter(), Filterable {


    /**
     * Holds the issue most recently bound by getItemView and is overwritten for every issue cell.
     * Listeners receive its value at bind time, so each cell keeps its own product.
     */
    private var mProduct: ProductInfo? = null
    /**
     * Column count per row, read from the library_grid_items integer resource at construction.
     */
    var mNumColumns: Int
    /**
     * Badge flags stored under the product id as a string key; a true value shows the badge frame
     * on that issue's tile.
     */
    var mBadgePrefs: SharedPreferences

    /**
     * Unfiltered snapshot of the constructor list. getFilter hands it to FolderFilter, so every
     * search runs against this list and not against an already filtered mData.
     */
    var mFolderData = mData
    /**
     * Created on the first getFilter call and reused after that.
     */
    var folderFiler: FolderFilter? = null


    /**
     * Copies of folders whose names matched, gathered by subFolderList during one performFiltering
     * pass and cleared once merged into the results.
     */
    var tempSubFolderList: ArrayList<Any> = ArrayList()
    /**
     * Issues inside folders that matched the search word, gathered during one pass and cleared
     * once merged into the results.
     */
    var tempIssuesList: ArrayList<Any> = ArrayList()
    private var mIssueIds: List<Long>? = null


    /**
     * Setting a new count notifies the adapter, because both getCount and the cell widths depend
     * on this value.
     */
    var numColumns: Int
        get() = mNumColumns
        set(value) {
            mNumColumns = Integer.valueOf(value)
            this.notifyDataSetChanged()
        }


    init {
        // Both fields are assigned here, before any row is built.
        mNumColumns = Integer.valueOf(mActivity.resources.getInteger(R.integer.library_grid_items))
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
    }

    override fun getCount(): Int {
        // Returns a row count, not an item count. For example, 7 items in 3 columns give 7/3 =
        // 2.33, rounded up to 3 rows, and an empty list gives 0 rows.
        val r: Float = mData.size.toFloat() / numColumns.toFloat()
        return Math.ceil((r).toDouble()).toInt()
    }

    override fun getFilter(): Filter {
        if (folderFiler == null) {
            // The filter's source list is fixed when it is first created.
            folderFiler = FolderFilter(mFolderData)
        }
        return folderFiler as FolderFilter
    }

    override fun getItem(position: Int): Any? {
        // Walks mData to the flat item index; returns null when position is past the end.
        // getItemRow only calls this path for indexes below mData.size.
        var i = 0
        for (item in mData) {
            if (i++ == position) {
                return item
            }
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        // The id is the row position, matching what getCount counts.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var height = 0

        if (parent != null) {
            // Despite its name, height holds a width here: the parent's, or the recycled row's
            // when no parent is given.
            height = parent.width
        } else if (convertView != null) {
            height = convertView.width
        }

        var marginPix = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // Each cell width is parent width / columns minus (margin / columns + margin). For
        // example, width 1000, 3 columns and margin 30 give 333 - (10 + 30) = 293. With two or
        // more columns, the margins set in getItemRow add up to (columns + 1) * margin, which is
        // exactly margin + margin / columns per cell, so the row fills the parent apart from
        // integer rounding.
        height = height / numColumns
        return getItemRow(position, convertView, height - (marginPix / numColumns + marginPix), marginPix)
    }

    private fun getItemRow(position: Int, convertView: View?, width: Int, margin: Int): LinearLayout {
        // A recycled row is reused with its children. A new row is built empty and filled column
        // by column.
        var layout = convertView as LinearLayout?
        var itemWidth = width

        if (layout == null) {
            layout = LinearLayout(mActivity)
            layout.orientation = LinearLayout.HORIZONTAL
        }

        for (i in 0 until numColumns) {
            // Flat index into mData. For example, row 2 with 3 columns covers items 6, 7 and 8.
            val cur_item_count = numColumns * position + i
            var cur_view = layout.getChildAt(i)
            // A missing child must be added; an existing one is only re-added if getItemView
            // returns a different view.
            var replaceView: Boolean = (cur_view == null)

            if (cur_item_count < mData.size) {
                val newView = getItemView(cur_item_count, cur_view, itemWidth)

                // getItemView returns a new view when the old child is not a ProductItemView, such
                // as an invisible placeholder. The old child is removed so the new one takes its
                // slot.
                if (newView !== cur_view) {
                    if (cur_view != null)
                        layout.removeView(cur_view)
                    cur_view = newView
                    replaceView = true
                }
                cur_view.visibility = View.VISIBLE
            } else {
                if (cur_view == null)
                    // Past the end of the data, an invisible placeholder still takes up the slot,
                    // so the last row's cells keep the same width and position as full rows.
                    cur_view = View(mActivity)
                cur_view.visibility = View.INVISIBLE
            }

            /* add the view if needed */
            if (replaceView)
                // The view is added before its layoutParams are read below. An inflated cell has
                // no params until a LinearLayout parent assigns defaults, so the cast would fail
                // on null.
                layout.addView(cur_view, i)

            /* set marginLeft and Right */
            val params = cur_view!!.layoutParams as LinearLayout.LayoutParams
            params.width = itemWidth
            // The outer edges get the full margin and inner edges get half, so adjacent cells are
            // separated by one full margin.
            if (i == 0) {
                params.setMargins(margin, 0, margin / 2, 0)
            } else if (i == numColumns - 1) {
                params.setMargins(margin / 2, 0, margin, 0)
            } else {
                params.setMargins(margin / 2, 0, margin / 2, 0)
            }

            cur_view.setLayoutParams(params)
        }

        return layout
    }

    private fun getItemView(position: Int, convertView: View?, width: Int): View {
        // The flat index is passed in, so this resolves the data item and not a row.
        val item = this.getItem(position)
        var view: ProductItemView? = null

        // Reuses a recycled ProductItemView. Anything else, including the placeholder View, causes
        // a fresh inflation.
        if (convertView is ProductItemView) {
            view = convertView
        } else {
            val inflater = LayoutInflater.from(mActivity)
            // Inflated without a parent, so its layout params come from getItemRow's addView.
            view = inflater.inflate(R.layout.issue_list_item, null, false) as ProductItemView
        }

        val img_cover = ViewHolder.get(view, R.id.image) as ImageView?
        val thumbnail_frame = ViewHolder.get<View>(view, R.id.issue_thumbnail_frame)
        val txt_title = ViewHolder.get(view, R.id.product_title) as TextView?
        val txt_description = ViewHolder.get(view, R.id.product_description) as TextView?
        val txt_download = ViewHolder.get(view, R.id.download_textview) as TextView?
        val frame_badge = ViewHolder.get<View>(view, R.id.badge_frame)

        val btn_purchase = ViewHolder.get(view, R.id.purchase_button) as Button?
        val btn_download = ViewHolder.get(view, R.id.download_button) as Button?
        val btn_cancel = ViewHolder.get(view, R.id.download_cancel_button) as Button?
        val btn_read = ViewHolder.get(view, R.id.read_button) as Button?
        val btn_play = ViewHolder.get(view, R.id.play_button) as Button?
        val btn_favorit = ViewHolder.get(view, R.id.favorite_button) as FavoriteStarView?
        val pgr_download = ViewHolder.get(view, R.id.download_progress) as ProgressBar?

        if (item is SubFolders) {
            val cur_item = item as SubFolders?

            val service = FulfillmentService.service
            var url: String? = null
            // A folder cover URL is only built once the service has its app config and a folder
            // image template. Otherwise no image request is made for this tile.
            if (service != null && service.isAppConfigReceived) {
                if (service.mAppConfig!!.folder_image_url_template != null) {
                    url = FulfillmentHelper.generateCoverImageUrl(service.mAppConfig!!.folder_image_url_template!!, (cur_item as SubFolders).id, false)
                }
            }

            // Images are cached in memory and on disk and fade in over 250 ms; a failed load shows
            // default_folder.
            if (url != null) {
                val options = DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.color.brand_background_color)
                        .showImageOnLoading(R.color.brand_background_color)
                        .showImageOnFail(R.drawable.default_folder)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(FadeInBitmapDisplayer(250)).build()

                val imageLoader = ImageLoader.getInstance()
                imageLoader.displayImage(url, img_cover!!, options)
            }

            // A folder tile hides every issue control, because the same layout serves both kinds
            // of item and a recycled issue tile may have shown them.
            txt_description?.setVisibility(View.GONE)
            txt_download!!.setVisibility(View.GONE)
            frame_badge!!.setVisibility(View.GONE)

            btn_purchase!!.setVisibility(View.GONE)
            btn_download!!.setVisibility(View.GONE)
            btn_cancel!!.setVisibility(View.GONE)
            btn_read!!.setVisibility(View.GONE)
            btn_play!!.setVisibility(View.GONE)
            btn_favorit!!.setVisibility(View.GONE)
            pgr_download!!.setVisibility(View.GONE)

            // The thumbnail height is 1.33 times the cell width minus the padding on both sides.
            // For example, width 293 and padding 8 give (293 - 16) * 1.33 = 368.41, truncated to
            // 368 px.
            val itemHeight = (width * 1.0f - (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2.0f)) * 1.33f
            val params = thumbnail_frame!!.layoutParams
            params.height = itemHeight.toInt()
            thumbnail_frame.layoutParams = params

            // Clicking a folder cover opens a nested folder dialog. sub_folders and issue_ids must
            // be non-null, or the !! operators throw.
            img_cover!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val folderData: ArrayList<Any?> = ArrayList()
                    val subfolder: ArrayList<Any?> = ArrayList()
                    subfolder.addAll(cur_item!!.sub_folders!!)
                    IssueManager.instance!!.productList.forEach { product ->
                        cur_item!!.issue_ids!!.let {
                            for (x in 0 until it.size) {
                                if (product.id == it.get(x)) {
                                    subfolder.add(product)
                                }
                            }
                        }
                    }
                    folderData.addAll(subfolder)
                    val libraryFolderViewDialog = LibraryFolderViewDialog()
                    val bundle = Bundle()
                    // As for a top-level folder: the child folders under FOLDERDATA and the issue
                    // ids under ISSUESID, so the dialog matches the issues against the live
                    // (filtered) product list and rebuilds them when it changes.
                    bundle.putSerializable(FOLDERDATA, ArrayList<Any?>(cur_item!!.sub_folders!!))
                    bundle.putSerializable(LibraryFolderViewDialog.ISSUESID, ArrayList<Long>(cur_item!!.issue_ids!!))
                    bundle.putString(FOLDERTITLE, cur_item!!.name)
                    libraryFolderViewDialog.arguments = bundle
                    // The dialog is shown through the activity's support fragment manager under a
                    // fixed tag.
                    libraryFolderViewDialog.show((mActivity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
                }
            })
            // The title is set last, after the click listener is in place.
            txt_title!!.text = (item as SubFolders).name

        }
        if (item is ProductInfo) {
            // The issue is matched by id against IssueManager's product list, so the tile binds
            // the live instance with current state and not the copy held in mData.
            val productList = IssueManager.instance!!.productList

            for (product in productList) {
                if (product.id == (item as ProductInfo).id) {
                    mProduct = product
                    if (product != null) {
                        view.setProduct(product)
                        // Progress is only applied while downloading; the pair's second value is
                        // the bar's maximum and the first is its current progress.
                        if (mProduct!!.state == ProductInfo.STATE_DOWNLOADING || mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                            val downloadprogress = mProduct!!.downloadProgress

                            downloadprogress?.let {
                                pgr_download!!.max = it.second.toInt()
                                pgr_download.progress = it.first.toInt()
                            }
                        }

                        // Called after setProduct so the view can refresh itself from the new
                        // product.
                        view.onProductInfoChanged()

                        frame_badge?.let {
                            // A missing flag reads as false, which hides the badge.
                            frame_badge.setVisibility(if (mBadgePrefs.getBoolean(mProduct!!.id.toString(), false)) View.VISIBLE else View.GONE)
                        }

                        if (btn_favorit != null) {
                            // Products of type 1 get no favorite star.
                            if (mProduct!!.type == 1) {
                                btn_favorit.setVisibility(View.GONE)
                            } else {
                                // The old listener is detached before setChecked so that setting
                                // the state on a recycled star does not fire a change for the
                                // previously bound product.
                                btn_favorit.setOnCheckedChangeListener(null)
                                btn_favorit.setChecked(mProduct!!.isFavorite!!)
                                btn_favorit.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(mProduct!!, frame_badge!!, mActivity as AlvaVexActivity))
                            }

                        }

                        // frame_badge is required to be non-null from here on; a layout without
                        // badge_frame throws at this !!.
                        btn_download!!.setOnClickListener(ItemViewHelper.DownloadClickListener(mProduct!!, frame_badge!!, null))
                        btn_cancel!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(mProduct!!, frame_badge, null))
                        btn_purchase!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(mProduct!!, frame_badge, null))

                        // The read action depends on contentType, compared case-sensitively:
                        // "html", "pdf" and "grid" get their own readers, and any other value, or
                        // null, falls back to ReadClickListener.
                        if (mProduct?.contentType != null && mProduct?.contentType.equals("html")) {
                            btn_read!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf")) {
                            btn_read!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid")) {
                            btn_read!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else {
                            btn_read!!.setOnClickListener(ItemViewHelper.ReadClickListener(mProduct!!, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        }


                        // The play button gets a listener only for video content. A recycled view
                        // keeps whatever listener it already had.
                        if (mProduct?.contentType != null && mProduct?.contentType.equals("video")) {
                            btn_play!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        }

                        val options = DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.color.brand_background_color)
                                .showImageOnLoading(R.color.brand_background_color)
                                .showImageOnFail(R.drawable.issue_cover_thumbnail)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .displayer(FadeInBitmapDisplayer(250)).build()

                        val imageLoader = ImageLoader.getInstance()
                        // The cover is loaded from the product's coverUrl; a failed load shows
                        // issue_cover_thumbnail.
                        imageLoader.displayImage(mProduct!!.coverUrl, img_cover!!, options)


                        val itemHeight = (width * 1.0f - (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2.0f)) * 1.33f
                        val params = thumbnail_frame!!.layoutParams
                        params.height = itemHeight.toInt()
                        thumbnail_frame.layoutParams = params


                        // Tapping the cover follows the same content type dispatch as the read
                        // button, except that video plays directly and unknown types open
                        // ThumbNailClickListener.
                        if (mProduct?.contentType != null && mProduct?.contentType.equals("html")) {
                            img_cover.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf")) {
                            img_cover.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct?.contentType != null && mProduct?.contentType.equals("video")) {
                            img_cover.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid")) {
                            img_cover.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else {
                            img_cover.setOnClickListener(ItemViewHelper.ThumbNailClickListener(mProduct!!, frame_badge, (mActivity as FragmentActivity).supportFragmentManager))
                        }

                        txt_title!!.text = mProduct!!.title


                        if (txt_description != null) {
                            // The description is made visible again because a recycled folder tile
                            // may have hidden it.
                            txt_description.setVisibility(View.VISIBLE)

                            txt_description.text = mProduct!!.description
                        }
                    }
                }
            }
        }

        return view
    }


    /**
     * performFiltering runs on the filter's worker thread and publishResults runs on the UI
     * thread, as android.widget.Filter arranges. This filter's mFolderData is its own constructor
     * copy and shadows the adapter field.
     */
    inner class FolderFilter(var mFolderData: List<Any>) : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty constraint skips the search and returns the full source list.
            if (constraint != null && constraint.length > 0) {
                var filterResultsData: ArrayList<Any?> = ArrayList()

                for (i in 0 until mFolderData.size) {

                    if (mFolderData.get(i) is SubFolders) {
                        val SubData = mFolderData.get(i) as SubFolders
                        // modifySubFolder records folders at any depth whose names match.
                        // filterSubFolder records matching issues inside this folder and its
                        // non-matching descendants.
                        modifySubFolder(SubData, constraint)
                        filterSubFolder(SubData, constraint)
                    } else if (mFolderData.get(i) is ProductInfo) {
                        val cur_issue = mFolderData.get(i) as ProductInfo
                        // Matching is case-insensitive because both sides are lowercased in the
                        // default locale. A top-level issue with a null title or description
                        // throws here.
                        if (cur_issue.title!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true || cur_issue.description!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true) {
                            filterResultsData.add(cur_issue)
                        }
                    }

                }
                // Result order is top-level issue hits first, then matched folders, then issues
                // found inside folders. Each merge clears its accumulator so the next search
                // starts empty.
                if (tempSubFolderList.size > 0) {
                    filterResultsData.addAll(tempSubFolderList)
                    tempSubFolderList.clear()
                    if (filterResultsData.size > 1) {

                        try {
                            // distinct keeps the first occurrence of each equal element and
                            // preserves order, so an issue found both at the top level and inside
                            // a folder appears once.
                            filterResultsData = filterResultsData.distinct() as ArrayList<Any?>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                    }

                }
                // Issues found inside folders are merged after the matched folders.
                if (tempIssuesList.size > 0) {
                    filterResultsData.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    if (filterResultsData.size > 1) {
                        try {
                            filterResultsData = filterResultsData.distinct() as ArrayList<Any?>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }


                // values carries the merged list even when it is empty, so a search with no hits
                // shows an empty grid.
                results.count = filterResultsData.size
                results.values = filterResultsData

            } else {
                // Returns the unfiltered list, restoring the grid when the search is cleared.
                results.count = mFolderData.size
                results.values = mFolderData
            }

            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.values != null) {
                // The grid now shows the returned list, and its row count and cells are rebuilt on
                // notifyDataSetChanged.
                mData = results.values as MutableList<Any>

                // An empty result also clears both accumulators.
                if (mData.isEmpty()) {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                }

                notifyDataSetChanged()
            }
        }


        /**
         * Depth-first: a matching folder is recorded, and its children are searched whether or not
         * it matched. Folder names must be non-null.
         */
        fun modifySubFolder(internalSubFolder: SubFolders, searchWord: CharSequence) {
            if (internalSubFolder.name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false)) {
                subFolderList(internalSubFolder)

            }
            if (internalSubFolder.sub_folders != null && internalSubFolder.sub_folders!!.size > 0) {
                // Recurses through the list overload, which calls back here for each child.
                modifySubFolder(internalSubFolder.sub_folders!!, searchWord)
            }

        }

        /**
         * Null or empty lists end the recursion.
         */
        fun modifySubFolder(subFolders: List<SubFolders>?, searchWord: CharSequence) {
            if (subFolders != null && subFolders.size > 0) {
                for (i in 0 until subFolders.size) {
                    modifySubFolder(subFolders.get(i), searchWord)
                }
            }
        }

        /**
         * Returns the first product in IssueManager's list that is not already in mData and whose
         * title or description contains the word, or null when none does.
         */
        fun modifyProductList(searchWord: CharSequence): ProductInfo? {
            IssueManager.instance!!.productList.forEach { product ->
                if (!mData.contains(product)) {
                    if (product.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true || product.description!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true) {
                        return product
                    }
                }
            }

            return null
        }

        /**
         * Every matching issue of the folder is recorded.
         */
        fun filterIssueInFolder(folders: Folders, searchWord: CharSequence): Boolean {
            // Checks every product against every id in issue_ids. A product listed twice is added
            // twice, and the later distinct removes the duplicate.
            var found = false
            IssueManager.instance!!.productList.forEach { product ->
                for (x in 0 until folders.issue_ids!!.size) {
                    if (product.id == folders.issue_ids!!.get(x)) {
                        if (product.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true || product.description!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true) {
                            tempIssuesList.add(product)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * Same match as filterIssueInFolder but over a SubFolders' issue_ids, which must be
         * non-null.
         */
        fun filterIssueInSubFolder(subFolders: SubFolders, searchWord: CharSequence): Boolean {
            var found = false
            IssueManager.instance!!.productList.forEach { product ->
                for (x in 0 until subFolders.issue_ids!!.size) {
                    if (product.id == subFolders.issue_ids!!.get(x)) {
                        if (product.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true || product.description!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false) == true) {
                            tempIssuesList.add(product)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * Records a new SubFolders holding the same name, id and references to the same child and
         * issue lists; the lists themselves are shared, not copied.
         */
        fun subFolderList(subFolders: SubFolders) {
            val temp: SubFolders = Folders.SubFolders()
            temp.name= subFolders.name
            temp.sub_folders= subFolders.sub_folders
            temp.issue_ids= subFolders.issue_ids
            temp.id= subFolders.id
            tempSubFolderList.add(temp)

            if (tempSubFolderList.size > 1) {
                try {
                    // Removes duplicates after each addition; equality is decided by SubFolders'
                    // equals.
                    tempSubFolderList = tempSubFolderList.distinct() as ArrayList<Any>
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }


        /**
         * Adds every matching issue of this folder to tempIssuesList, then searches each child
         * folder whose name does not match the word; true when anything matched.
         */
        fun filterSubFolder(subFolders: SubFolders, searchWord: CharSequence): Boolean {
            val childFolders = subFolders.sub_folders
            var found = filterIssueInSubFolder(subFolders, searchWord)
            if (childFolders != null && childFolders.size > 0) {
                for (i in 0 until childFolders.size) {
                    // A child whose own name matches counts as found without its issues being
                    // collected, because modifySubFolder records that child as a folder result
                    // instead.
                    if (childFolders.get(i).name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false)) {
                        found = true
                    }else if (filterSubFolder(childFolders.get(i), searchWord)) {
                        found = true
                    }
                }

            }
            return found
        }

        /**
         * Top-level counterpart that walks subFoldersData and delegates each child to the
         * SubFolders overload.
         */
        fun filterSubFolder(folders: Folders, searchWord: CharSequence): Boolean {
            val folderdata = folders.subFoldersData
            var found = filterIssueInFolder(folders, searchWord)
            if (folderdata != null && folderdata.size > 0) {
                for (i in 0 until folderdata.size) {
                    if (folderdata.get(i).name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()), ignoreCase = false)) {
                        found = true
                    }else if (filterSubFolder(folderdata.get(i), searchWord)) {
                        found = true
                    }
                }

            }
            return found
        }
    }



    /**
     * Bundle keys for the folder dialog's child folders and title; the issue ids use
     * LibraryFolderViewDialog.ISSUESID.
     */
    companion object {
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"

    }



}
