/*
 * Backs a grid of library folders and issues by treating each list position as a horizontal row of
 * mNumColumns cells. getCount reports rows, getView builds or reuses a LinearLayout row, and
 * getItemView fills each cell from a Folders or a ProductInfo. For each cell it re-reads the live
 * record from IssueManager by id and wires click listeners from ItemViewHelper or
 * FolderClickListener. FolderFilter searches the list captured on the first getFilter call: helper
 * methods collect matching subfolders and issues into the adapter's shared temp lists, which
 * performFiltering merges into its result and clears, and publishResults swaps that result into
 * mData.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import java.util.Locale
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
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
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import de.greenrobot.event.EventBus
import kotlin.math.ceil

/**
 * mData mixes Folders and ProductInfo objects; an item of any other type gets an inflated but
 * unbound item view.
 */
class LibraryViewAdapter(mActivity: Activity, mData: MutableList<Any>) : BaseAdapter(), Filterable {
    /**
     * The list the grid currently shows; setData and publishResults replace it, and every row and
     * index calculation reads from it.
     */
    var mData: MutableList<Any>
    /**
     * Set from the constructor list and handed to FolderFilter on the first getFilter call, so
     * searches run over that list rather than over filtered results or lists later passed to
     * setData.
     */
    var mFolderData: List<Any?>
    var mActivity: Activity
    /**
     * Private preferences named by IssueManager.BADGE_NEW, read as one boolean per product id to
     * decide whether a cell shows its badge.
     */
    var mBadgePrefs: SharedPreferences

    // Current number of columns, which may change
    var mNumColumns: Int
    /**
     * Overwritten with each ProductInfo bound in getItemView, so it refers only to the most
     * recently bound product; listeners receive it at binding time.
     */
    private var mProduct: ProductInfo? = null
    var folderFiler: FolderFilter? = null
    /**
     * Scratch lists filled during performFiltering by subFolderList and the filterIssueIn methods,
     * then merged into the result and cleared; they are adapter fields shared across filtering
     * passes, not locals.
     */
    var tempSubFolderList: ArrayList<Any> = ArrayList()
    var tempIssuesList: ArrayList<Any> = ArrayList()

    init {
        this.mData = mData
        mFolderData = mData
        // The starting column count comes from the library_grid_items integer resource;
        // setNumColumns may change it later.
        mNumColumns = mActivity.resources.getInteger(R.integer.library_grid_items)
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
        this.mActivity = mActivity
    }

    /**
     * Sets the number of columns in the grid.
     */
    fun setNumColumns(numColumns: Int) {
        // Row count and cell widths both depend on the column count, so the grid has to redraw
        // after a change.
        mNumColumns = numColumns
        notifyDataSetChanged()
    }

    fun getNumColumns() = mNumColumns

    override fun getCount(): Int {
        // Counts rows, not items: 7 items in 3 columns give 7 / 3 = 2.33, rounded up to 3 rows,
        // the last holding one real item and two placeholders. With no items the count is 0.
        val division = mData.size * 1.0f / getNumColumns()
        return ceil(division).toInt()
    }

    /**
     * Position here is an index into mData, not a row; getItemRow converts rows to item indices
     * before binding. An index past the end returns null instead of throwing.
     */
    override fun getItem(position: Int): Any? {
        var itemModel: Any? = null

        for ((index, model) in mData.withIndex()) {
            if (index == position) {
                itemModel = model
                break
            }
        }

        return itemModel
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Example: a parent width of 1080 with 3 columns gives a 360 cell. With a 16 px margin
     * dimension, the item width is 360 - (16 / 3 + 16) = 360 - 21 = 339, because integer division
     * drops the fraction.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Falls back to the recycled row's width when there is no parent, and to 0 when there is
        // neither.
        val cellWidth =
            if (parent != null) parent.width / mNumColumns else if (convertView != null) convertView.width / mNumColumns else 0
        val dimension = mActivity.resources.getDimension(R.dimen.library_horizontal_margin)
        val cellMargins = dimension.toInt()
        val itemWidth = cellWidth - (cellMargins / mNumColumns + cellMargins)
        return getItemRow(position, convertView, itemWidth, cellMargins.toInt())
    }

    /**
     * Fills child slots 0 to mNumColumns - 1 of a recycled or new horizontal LinearLayout, passing
     * each existing child as the convert view for its cell.
     */
    private fun getItemRow(position: Int, convertView: View?, columnWidth: Int, margin: Int): LinearLayout {

        // convertView is expected to be a row this method returned earlier; any other non-null
        // view type fails the cast.
        var row = convertView as LinearLayout?
        if (row == null) {
            row = LinearLayout(mActivity)
            row.orientation = LinearLayout.HORIZONTAL
        }

        for (i in 0 until mNumColumns) {
            // Maps the cell to its item: row 2 with 3 columns covers mData indices 6, 7 and 8.
            val index = position * mNumColumns + i
            val childView = row.getChildAt(i)
            var childViewToAddToParent = childView

            // A missing child view always has to be added to the row
            var addViewToParent: Boolean = childView == null
            var viewToAddToParent: View? = null

            // Example: with 7 items, row 2 binds index 6 and turns cells 7 and 8 into
            // placeholders, which keep their width so the last row lines up with the rows above.
            if(index < mData.size) {
                // Get view for index from adapter if we 'actually' have data for it in the list
                val innerConvertView = getItemView(
                    itemPosition = index,
                    convertView = childViewToAddToParent,
                    columnWidth = columnWidth
                )

                // getItemView returns the same view when the child was a reusable ProductItemView.
                // A different view means a fresh inflation, so the old child must leave the row
                // before the new one takes slot i.
                if (innerConvertView != childViewToAddToParent) {
                    if(childViewToAddToParent != null) {
                        row.removeView(childViewToAddToParent)
                    }
                    addViewToParent = true
                }
                viewToAddToParent = innerConvertView
                // Set back to visible because a recycled child may have been hidden as a
                // placeholder in an earlier row.
                viewToAddToParent.visibility = View.VISIBLE
            } else {
                // We don't have data to show at this index - show empty view instead
                if (childViewToAddToParent == null) {
                    // A plain empty View fills the slot. If a later bind puts data here,
                    // getItemView finds it is not a ProductItemView and inflates a real item to
                    // replace it.
                    viewToAddToParent = View(mActivity)
                } else {
                    // We already have a child view at this index, reuse it
                    viewToAddToParent = childViewToAddToParent
                }
                // INVISIBLE rather than GONE, so the slot still takes up its column width and
                // margins.
                viewToAddToParent.visibility = View.INVISIBLE
            }

            if (addViewToParent) {
                // Add the new child view to the parent row
                row.addView(viewToAddToParent, i)
            }

            // Set layout params
            val innerLayoutParams = viewToAddToParent.layoutParams as LinearLayout.LayoutParams
            // Every cell, placeholder or not, gets the computed column width so the columns align
            // across rows. The cast above relies on the view sitting in this LinearLayout row,
            // since addView gives a view without params the row's default params.
            innerLayoutParams.width = columnWidth

            // Edge cells take the full margin on the grid edge and half a margin toward their
            // neighbours, so two adjacent halves make one full gap: with margin 16, the first cell
            // gets 16 left and 8 right.
            if (i == 0) {
                innerLayoutParams.setMargins(margin, 0, margin / 2, 0)
            } else if (i == mNumColumns - 1) {
                innerLayoutParams.setMargins(margin / 2, 0, margin, 0)
            } else {
                innerLayoutParams.setMargins(margin / 2, 0, margin / 2, 0)
            }
            // Reassigning the params makes the view lay itself out again with the new width and
            // margins.
            viewToAddToParent.layoutParams = innerLayoutParams
        } // End for loop

        return row
    }

    /**
     * Binds one grid cell for mData[itemPosition]. convertView is reused only if it is a
     * ProductItemView; otherwise issue_list_item is inflated.
     */
    private fun getItemView(itemPosition: Int, convertView: View?, columnWidth: Int): View {

        val itemModel = getItem(itemPosition)

        // Posts HideLoaderForIssuesEvent each time the last item is bound, including rebinds when
        // it scrolls back into view.
        if (itemPosition == mData.size - 1) {
            EventBus.getDefault().post(HideLoaderForIssuesEvent(true))
        }

        val itemView: ProductItemView
        val innerConvertView = convertView
        itemView = if (innerConvertView != null && innerConvertView is ProductItemView) {
            innerConvertView
        } else {
            LayoutInflater.from(mActivity)
                .inflate(R.layout.issue_list_item, null, false) as ProductItemView
        }
        // Subviews are looked up by id through ViewHolder.get. Most of them are force-unwrapped
        // further down, so the layout has to contain them.
        val imageView = ViewHolder.get(itemView, R.id.image) as ImageView?
        val thumbnailFrame = ViewHolder.get<View>(itemView, R.id.issue_thumbnail_frame)
        val productTitleTextView = ViewHolder.get(itemView, R.id.product_title) as TextView?
        val productDescriptionTextView = ViewHolder.get(itemView, R.id.product_description) as TextView?
        val downloadTextView = ViewHolder.get(itemView, R.id.download_textview) as TextView?
        val badgeFrame = ViewHolder.get<View>(itemView, R.id.badge_frame)
        val buyButton = ViewHolder.get(itemView, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get(itemView, R.id.download_button) as Button?
        val cancelDownloadButton = ViewHolder.get(itemView, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get(itemView, R.id.read_button) as Button?
        val playButton = ViewHolder.get(itemView, R.id.play_button) as Button?
        val buttonFavorite = ViewHolder.get(itemView, R.id.favorite_button) as FavoriteStarView?
        val downloadProgress = ViewHolder.get(itemView, R.id.download_progress) as ProgressBar?

        if (itemModel is Folders) {
            val mFolders: Folders
            mFolders = itemModel
            // The cell is rendered from the IssueManager foldersData entry with the same id, not
            // from the list item itself. If no entry matches, the view is left as it was.
            IssueManager.getInstance()?.foldersData?.forEach { folder ->
                if (folder.id == mFolders.id) {
                    val service = FulfillmentService.service
                    // The cover URL is built only when the service exists, its app config has been
                    // received and a folder image template is set. Otherwise coverUrl stays null
                    // and no image load starts.
                    val coverUrl = if (service != null
                        && service.mAppConfig != null
                        && service.isAppConfigReceived
                    ) {
                        if (service.mAppConfig!!.folder_image_url_template != null) {
                            FulfillmentHelper.generateCoverImageUrl(
                                service.mAppConfig!!.folder_image_url_template!!,
                                folder.id,
                                false
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }

                    if (coverUrl != null) {
                        // Loading and empty-URI states show the brand background colour, and
                        // failures show default_folder. The bitmap is cached in memory and on disk
                        // and fades in over 250 ms.
                        val options = DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.color.brand_background_color)
                            .showImageOnLoading(R.color.brand_background_color)
                            .showImageOnFail(R.drawable.default_folder)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(FadeInBitmapDisplayer(250))
                            .build()
                        ImageLoader.getInstance().displayImage(coverUrl, imageView!!, options)
                    }

                    // Folders show only their cover and title
                    if (productDescriptionTextView != null) {
                        productDescriptionTextView.visibility = View.GONE
                    }
                    // Each of these views is force-unwrapped, so a layout missing any of them
                    // throws here.
                    downloadTextView!!.visibility = View.GONE
                    badgeFrame!!.visibility = View.GONE
                    buyButton!!.visibility = View.GONE
                    downloadButton!!.visibility = View.GONE
                    cancelDownloadButton!!.visibility = View.GONE
                    readButton!!.visibility = View.GONE
                    playButton!!.visibility = View.GONE
                    buttonFavorite!!.visibility = View.GONE
                    downloadProgress!!.visibility = View.GONE

                    // Cover height is 1.33 times the width left after padding on both sides:
                    // column 339 and padding 8 give (339 - 16) * 1.33 = 429.59, truncated to 429.
                    val height =
                        (((columnWidth * 1.0f) - (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2.0f)) * 1.33f).toInt()
                    val layoutFrame = thumbnailFrame!!.layoutParams
                    layoutFrame.height = height
                    thumbnailFrame.layoutParams = layoutFrame
                    // The listener gets the foldersData entry, whose sub_folders and issue_ids
                    // must be non-null for a tap to open the dialog.
                    imageView!!.setOnClickListener(
                        FolderClickListener(
                            folders = folder,
                            adapter = this,
                            item = itemModel,
                            imageView = imageView,
                            descriptionView = productDescriptionTextView,
                            downloadTextView = downloadTextView,
                            badgeFrame = badgeFrame,
                            purchaseButton = buyButton,
                            downloadButton = downloadButton,
                            cancelDownloadButton = cancelDownloadButton,
                            readButton = readButton,
                            playButton = playButton,
                            favoriteButton = buttonFavorite,
                            downloadProgress = downloadProgress,
                            columnWidth = columnWidth,
                            thumbnailFrame = thumbnailFrame,
                            titleView = productTitleTextView
                        )
                    )
                    productTitleTextView!!.text = folder.name
                }
            }
        }
        if (itemModel is ProductInfo) {
            // As with folders, the cell binds the ProductInfo in IssueManager's productList with
            // the same id, rather than the object stored in mData.
            val products = IssueManager.getInstance()!!.productList
            products.forEach { product ->
                if (product.id == itemModel.id) {
                    mProduct = product
                    if (mProduct != null) {
                        itemView.setProduct(mProduct!!)
                        // Only the two downloading states update the progress bar. The progress
                        // pair holds the maximum second and the current amount first, so (30, 120)
                        // shows a quarter-full bar.
                        when (mProduct!!.state) {
                            ProductInfo.STATE_DOWNLOADING, ProductInfo.STATE_DOWNLOADING_READY_TO_READ -> {
                                val progress = mProduct!!.downloadProgress
                                if (progress != null) {
                                    downloadProgress!!.max = progress.second.toInt()
                                    downloadProgress.progress = progress.first.toInt()
                                }
                            }
                        }

                        itemView.onProductInfoChanged()
                        if (badgeFrame != null) {
                            // The badge shows only when the preference under the product id string
                            // is true; a missing key counts as false.
                            if (mBadgePrefs.getBoolean(mProduct!!.id.toString(), false))
                                badgeFrame.visibility = View.VISIBLE
                            else
                                badgeFrame.visibility = View.GONE
                        }
                        if (buttonFavorite != null) {
                            // Products of type 1 get no favourite star; every other type shows its
                            // current favourite state.
                            if (mProduct!!.type == 1) {
                                buttonFavorite.visibility = View.GONE
                            } else {
                                // Detaching the listener first keeps the isChecked assignment on a
                                // recycled view from firing the previous product's listener and
                                // flipping that product's favourite.
                                buttonFavorite.setOnCheckedChangeListener(null)
                                val isFav = mProduct!!.isFavorite
                                // isFavorite is force-unwrapped, so a product with a null
                                // favourite flag throws here.
                                buttonFavorite.isChecked = isFav!!

                                buttonFavorite.setOnCheckedChangeListener(
                                    ItemViewHelper.FavoriteCheckedChangeListener(
                                        mProduct!!,
                                        badgeFrame!!,
                                        mActivity as AlvaVexActivity
                                    )
                                )
                            }
                        }
                        // Button listeners are replaced on every bind, so a recycled cell acts on
                        // the product it now shows. badgeFrame is force-unwrapped here, unlike the
                        // null checks above.
                        downloadButton!!.setOnClickListener(
                            ItemViewHelper.DownloadClickListener(
                                mProduct!!,
                                badgeFrame!!,
                                null
                            )
                        )
                        cancelDownloadButton!!.setOnClickListener(
                            ItemViewHelper.CancelDownloadClickListener(
                                mProduct!!,
                                badgeFrame,
                                null
                            )
                        )
                        buyButton!!.setOnClickListener(
                            ItemViewHelper.PurchaseClickListener(
                                mProduct!!,
                                badgeFrame,
                                null
                            )
                        )

                        // The read button's listener depends on contentType: "html" opens the zip
                        // reader, "pdf" the PDF reader and "grid" the grid reader. Any other
                        // value, or null, falls to ReadClickListener. Matches are exact and
                        // case-sensitive, because ignoreCase is false.
                        when {
                            mProduct?.contentType != null && mProduct?.contentType.equals("html", false) -> {
                                val mShowHtmlProduct = (mActivity as FragmentActivity).supportFragmentManager
                                readButton!!.setOnClickListener(
                                    ItemViewHelper.ReadZipClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mShowHtmlProduct
                                    )
                                )
                            }
                            mProduct?.contentType != null && mProduct?.contentType.equals("pdf", false) -> {
                                val mShowPdfProduct = (mActivity as FragmentActivity).supportFragmentManager
                                readButton!!.setOnClickListener(
                                    ItemViewHelper.ReadPDFClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mShowPdfProduct
                                    )
                                )
                            }
                            mProduct?.contentType != null && mProduct?.contentType.equals("grid", false) -> {
                                val mShowGridProduct = (mActivity as FragmentActivity).supportFragmentManager
                                readButton!!.setOnClickListener(
                                    ItemViewHelper.ReadGridClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mShowGridProduct
                                    )
                                )
                            }
                            else -> {
                                val mReadProduct = (mActivity as FragmentActivity).supportFragmentManager
                                readButton!!.setOnClickListener(
                                    ItemViewHelper.ReadClickListener(
                                        mProduct!!,
                                        badgeFrame,
                                        mReadProduct
                                    )
                                )
                            }
                        }

                        // Only products whose contentType is exactly "video" get a play button
                        // listener here.
                        if (mProduct?.contentType != null && mProduct?.contentType.equals("video", false)) {
                            val mPlayVideoProduct = (mActivity as FragmentActivity).supportFragmentManager
                            playButton!!.setOnClickListener(
                                ItemViewHelper.PlayVideoClickListener(
                                    mProduct,
                                    badgeFrame,
                                    mPlayVideoProduct
                                )
                            )
                        }

                        // Same options as the folder cover, except that failures fall back to
                        // issue_cover_thumbnail.
                        val options = DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.color.brand_background_color)
                            .showImageOnLoading(R.color.brand_background_color)
                            .showImageOnFail(R.drawable.issue_cover_thumbnail)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(FadeInBitmapDisplayer(250))
                            .build()
                        ImageLoader.getInstance().displayImage(mProduct!!.coverUrl, imageView!!, options)
                        // Same height rule as for folders: the padded column width times 1.33.
                        val height =
                            (((columnWidth * 1.0f) - (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2.0f)) * 1.33f).toInt()
                        val layoutFrame = thumbnailFrame!!.layoutParams
                        layoutFrame.height = height
                        thumbnailFrame.layoutParams = layoutFrame

                        // Thumbnail taps use the same content type matching as the read button,
                        // with "video" also starting playback and any other type going to
                        // ThumbNailClickListener.
                        when {
                            mProduct?.contentType != null && mProduct?.contentType.equals("html", false) -> {
                                val mThumnailShowHtmlProduct = (mActivity as FragmentActivity).supportFragmentManager
                                imageView.setOnClickListener(
                                    ItemViewHelper.ReadZipClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mThumnailShowHtmlProduct
                                    )
                                )
                            }
                            mProduct?.contentType != null && mProduct?.contentType.equals("pdf", false) -> {
                                val mThumnailShowPdfProduct = (mActivity as FragmentActivity).supportFragmentManager
                                imageView.setOnClickListener(
                                    ItemViewHelper.ReadPDFClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mThumnailShowPdfProduct
                                    )
                                )
                            }
                            mProduct?.contentType != null && mProduct?.contentType.equals("video", false) -> {
                                val mThumnailShowPlayVideo = (mActivity as FragmentActivity).supportFragmentManager
                                imageView.setOnClickListener(
                                    ItemViewHelper.PlayVideoClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mThumnailShowPlayVideo
                                    )
                                )
                            }
                            mProduct?.contentType != null && mProduct?.contentType.equals("grid", false) -> {
                                val mThumnailShowGrid = (mActivity as FragmentActivity).supportFragmentManager
                                imageView.setOnClickListener(
                                    ItemViewHelper.ReadGridClickListener(
                                        mProduct,
                                        badgeFrame,
                                        mThumnailShowGrid
                                    )
                                )
                            }
                            else -> {
                                val fragmentManager = (mActivity as FragmentActivity).supportFragmentManager
                                imageView.setOnClickListener(
                                    ItemViewHelper.ThumbNailClickListener(
                                        mProduct!!,
                                        badgeFrame,
                                        fragmentManager
                                    )
                                )
                            }
                        }
                        productTitleTextView!!.text = mProduct!!.title

                        // Made visible again because a folder bound earlier to this recycled view
                        // hides the description.
                        if (productDescriptionTextView != null) {
                            productDescriptionTextView.visibility = View.VISIBLE
                            productDescriptionTextView.text = mProduct!!.description
                        }
                    }
                }
            }
        }
        return itemView
    }

    /**
     * Replaces the shown list and redraws. The filter keeps its captured list, so an empty search
     * restores that list, not this one.
     */
    fun setData(foldersIssuesData: MutableList<Any>) {
        mData = foldersIssuesData
        notifyDataSetChanged()
    }

    /**
     * Created lazily and then reused; the first call decides which list every later search runs
     * over.
     */
    override fun getFilter(): Filter {
        if (folderFiler == null)
            folderFiler = FolderFilter(mFolderData)

        return folderFiler!!
    }

    inner class FolderFilter(var mFolderData: List<Any?>) : Filter() {

        /**
         * Android runs this on a background thread and hands the result to publishResults on the
         * main thread. For a non-empty query, the result lists matching top-level items first,
         * then subfolders matched at any depth, then matching issues inside folders, with
         * duplicates removed. Example: "tax" over a folder "Tax" that holds an issue "Tax guide"
         * yields the folder followed by that issue.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val mFilterResults = FilterResults()
            // A null or empty query skips all matching and returns the captured list unchanged.
            if (constraint != null && constraint.isNotEmpty()) {
                var bottomDataSet: MutableList<Any> = mutableListOf()
                var searchWord = constraint
                // Matching lowercases both sides with the default locale, so "TAX" finds "Tax" as
                // a substring.
                mFolderData.indices.forEach { parentFolder ->
                    if (mFolderData[parentFolder] is Folders) {
                        val parentSubFolder = mFolderData[parentFolder] as Folders
                        //check if searchword even exist in subfolder in Folder
                        if (parentSubFolder.subFoldersData != null) {
                            // Queues every nested subfolder whose name matches, at any depth, into
                            // tempSubFolderList.
                            modifySubFolder(parentSubFolder.subFoldersData, searchWord)
                        }
                        // Run for its side effect of adding matching issues from this folder and
                        // its subfolders to tempIssuesList; the returned Boolean is not used.
                        filterSubFolder(parentSubFolder, searchWord)
                        // Top-level folder names are force-unwrapped, so a null name throws here.
                        if (parentSubFolder.name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()))) {
                            bottomDataSet.add(parentSubFolder)
                        }
                    } else if (mFolderData[parentFolder] is ProductInfo) {
                        val issue = mFolderData[parentFolder] as ProductInfo
                        // Top-level issues match on title or description; both are
                        // force-unwrapped, so either being null throws.
                        if (issue.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault())) || issue.description!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault())))
                            bottomDataSet.add(issue)
                    }
                }

                // distinct drops later repeats by equals and keeps the first occurrence, so an
                // entry matched twice appears once.
                if (tempSubFolderList.size > 0) {
                    bottomDataSet.addAll(tempSubFolderList)
                    // Cleared right after merging, so the next search starts with empty scratch
                    // lists.
                    tempSubFolderList.clear()
                    if (bottomDataSet.size > 1) {
                        try {
                            bottomDataSet = bottomDataSet.distinct() as ArrayList<Any> //removing duplicates
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                if (tempIssuesList.size > 0) {
                    bottomDataSet.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    if (bottomDataSet.size > 1) {
                        try {
                            bottomDataSet = bottomDataSet.distinct() as ArrayList<Any> //removing duplicates
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                mFilterResults.count = bottomDataSet.size
                mFilterResults.values = bottomDataSet
            } else {
                // With no query the count is simply the size of the captured list.
                mFilterResults.count = mFolderData.size
                mFilterResults.values = mFolderData
            }
            return mFilterResults
        }

        /**
         * Runs on the main thread. A null result or null values are ignored; otherwise mData
         * becomes the result list.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.values != null) {
                mData = results.values as MutableList<Any>
                // An empty result also clears the scratch lists and posts SearchEvent(true) before
                // the redraw.
                if (mData.isEmpty()) {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                    EventBus.getDefault().post(SearchEvent(true))
                }
                notifyDataSetChanged()

            }
        }

        /**
         * Checks the folder's own issues first, then every subfolder.
         */
        fun filterSubFolder(mParentSubFolder: Folders, searchWord: CharSequence): Boolean {
            // Returns true when an issue in this folder matches, or when any subfolder matches by
            // name or through its own contents.
            val mSubFolderList = mParentSubFolder.subFoldersData
            //check for issue in folder
            var found = filterIssueInFolder(mParentSubFolder, searchWord)
            // A child whose name matches counts as found without recursion, so issues inside it
            // are not collected here. Only children whose names don't match are searched deeper.
            if (mSubFolderList != null && mSubFolderList.size > 0) {
                for (mSubFolderChild in mSubFolderList) {
                    //check first level sub folder has word
                    if (mSubFolderChild.name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()))) {
                        found = true
                    } else if (filterSubFolder(mSubFolderChild, searchWord)) {
                        found = true
                    }
                }
            }
            return found
        }

        /**
         * Returns the first issue in IssueManager's productList that is not already in mData and
         * whose title or description contains the query, or null when none does.
         */
        fun modifyProductList(searchWord: CharSequence): ProductInfo? {
            val mSubIssuesList = IssueManager.getInstance()!!.productList

            mSubIssuesList.forEach { issue ->
                if (!mData.contains(issue)) {
                    if (issue.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault())) ||
                        issue.description!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()))
                    ) {
                        return issue
                    }
                }
            }
            return null
        }

        /**
         * Walks the subfolder tree depth first and queues every name match. Recursion continues
         * under matching nodes as well as non-matching ones.
         */
        fun modifySubFolder(mFolderSubFolder: List<Folders.SubFolders>?, searchWord: CharSequence) {
            if (mFolderSubFolder != null && mFolderSubFolder.size > 0) {
                for (subFolderIndex in 0 until mFolderSubFolder.size) {
                    val ithSubFolder = mFolderSubFolder[subFolderIndex]
                    if (ithSubFolder.name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()))) {
                        subFolderList(ithSubFolder)
                    }
                    // recurse into nested sub folders
                    if (ithSubFolder.sub_folders != null && ithSubFolder.sub_folders!!.size > 0) {
                        modifySubFolder(ithSubFolder.sub_folders!!, searchWord)
                    }
                }
            }
        }

        /**
         * Copies a matching subfolder's name, children, issue ids and id into a Folders, so it can
         * be listed and opened like a top-level folder. getItemView renders it only if foldersData
         * has an entry with that id.
         */
        fun subFolderList(subFolderResult: Folders.SubFolders) {
            val folders = Folders()
            folders.name = subFolderResult.name
            folders.sub_folders = subFolderResult.sub_folders
            folders.issue_ids = subFolderResult.issue_ids
            folders.id = subFolderResult.id
            tempSubFolderList.add(folders)
            // distinct keeps the first of any equal entries when the list holds two or more.
            if (tempSubFolderList.size > 1) {
                var withoutDuplicates = tempSubFolderList.distinct()
                try {
                    tempSubFolderList = withoutDuplicates as ArrayList<Any>
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Checks the subfolder's own issues first, then every child subfolder.
         */
        fun filterSubFolder(subFolderResult: Folders.SubFolders, searchWord: CharSequence): Boolean {
            // Returns true when one of this subfolder's issues matches, or when a child matches by
            // name or, failing that, somewhere below it.
            val mSubFolderList = subFolderResult.sub_folders
            //check for issue in folder
            var found = filterIssueInSubFolder(subFolderResult, searchWord)
            if (mSubFolderList != null && mSubFolderList.size > 0) {
                for (subFolderIndex in 0 until mSubFolderList.size) {
                    val ithSubFolder = mSubFolderList[subFolderIndex]
                    if (ithSubFolder.name!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault()))) {
                        found = true
                    } else if (filterSubFolder(ithSubFolder, searchWord)) {
                        found = true
                    }
                }
            }
            return found
        }

        /**
         * Compares every product in productList with each id in issue_ids, so the work is products
         * times ids, and issue_ids must be non-null. An id listed twice adds its issue twice,
         * which the later distinct call removes.
         */
        fun filterIssueInSubFolder(subFolderResult: Folders.SubFolders, searchWord: CharSequence): Boolean {
            var found = false
            val mSubIssuesList = IssueManager.getInstance()!!.productList
            mSubIssuesList.forEach { issue ->
                subFolderResult.issue_ids!!.indices.forEach { ithIssue ->
                    if (issue.id == subFolderResult.issue_ids!![ithIssue]) {
                        if (issue.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault())) || issue.description!!.lowercase(Locale.getDefault())
                                .contains(searchWord.toString().lowercase(Locale.getDefault()))
                        ) {
                            tempIssuesList.add(issue)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * The top-level counterpart of filterIssueInSubFolder: each product whose id appears in
         * issue_ids and whose title or description contains the query is added to tempIssuesList.
         */
        fun filterIssueInFolder(folderResult: Folders, searchWord: CharSequence): Boolean {
            var found = false
            val mSubIssuesList = IssueManager.getInstance()!!.productList
            mSubIssuesList.forEach { issue ->
                folderResult.issue_ids!!.indices.forEach { ithIssue ->
                    if (issue.id == folderResult.issue_ids!![ithIssue]) {
                        if (issue.title!!.lowercase(Locale.getDefault()).contains(searchWord.toString().lowercase(Locale.getDefault())) || issue.description!!.lowercase(Locale.getDefault())
                                .contains(searchWord.toString().lowercase(Locale.getDefault()))
                        ) {
                            tempIssuesList.add(issue)
                            found = true
                        }
                    }
                }
            }
            return found
        }
    }

    /**
     * Bundle keys under which FolderClickListener passes a folder's subfolders, issue ids and
     * title to LibraryFolderViewDialog.
     */
    companion object {
        internal val FOLDERDATA = "mFolderData"
        internal val ISSUESID = "mIssuesId"
        internal val FOLDERTITLE = "mFolderTitle"
    }
}
