/*
 * Shows a list of ProductInfo entries as rows of several cover cards, and narrows that list by a
 * search text. getCount reports rows, not items. getView works out column widths from the parent
 * and passes them to getItemRow, which reuses or creates one child per column and calls
 * getItemView to bind each card's buttons, badge, favorite star and cover. mData is what the rows
 * are built from and mIssueData is what the filter searches; publishResults replaces mData with
 * the matches. The folder search walks Folders and SubFolders recursively against IssueManager's
 * product list, carrying its result in the shared filterSubFolderResult flag.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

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
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Folders.SubFolders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import de.greenrobot.event.EventBus

import java.util.Locale

class LibraryFolderDownloadedIssuesAdapter(mActivity: Activity, mData: List<ProductInfo>): BaseAdapter(), Filterable {

    /**
     * Items per row, first read from the library_grid_items integer resource; getCount, getItemRow
     * and getView all divide or index by it.
     */
    var mNumColumns: Int
    /**
     * Shows the brand colour while loading or when the URL is empty, shows the thumbnail drawable
     * on failure, caches in memory and on disk, and fades in over 250 ms.
     */
    val mDisplayImageOptions: DisplayImageOptions
    /**
     * The list the rows are drawn from; publishResults swaps it for the filter's matches.
     */
    var mData: List<ProductInfo> = mData
    /**
     * The unfiltered source for the filter. It is typed List<Any> so that the filter can test it
     * for Folders as well as ProductInfo.
     */
    var mIssueData: List<Any> = mData
    var folderFiler:FolderFilter? = null
    var mActivity: Activity
    /**
     * Holds one boolean per item, keyed by the item id as a string; true shows that card's badge
     * frame.
     */
    var mBadgePrefs: SharedPreferences
    /**
     * Shared by every SubFolders call in one folder's walk. Once it is true, later calls stop
     * searching and return true. performFiltering clears it after a folder matches, so the next
     * folder starts with it false.
     */
    var filterSubFolderResult = false

    init{
        this.mActivity = mActivity
        mNumColumns = mActivity.resources.getInteger(R.integer.library_grid_items)
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)

        val options = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.brand_background_color)
                .showImageOnLoading(R.color.brand_background_color)
                .showImageOnFail(R.drawable.issue_cover_thumbnail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(FadeInBitmapDisplayer(250))
                .build()
        mDisplayImageOptions = options
    }

    /**
     * Here position is a row index: column i shows item position * mNumColumns + i, so with 3
     * columns row 2 holds items 6, 7 and 8.
     */
    private fun getItemRow(position: Int, convertView: View?, columnWidth: Int, horizontalPadding: Int): LinearLayout {
        var row = convertView as LinearLayout?

        if (convertView == null) {
            row = LinearLayout(mActivity)
            row.orientation = LinearLayout.HORIZONTAL
        }

        for (i in 0 until mNumColumns) {
            val dataPosition = position * mNumColumns + i

            // Null for a freshly made row; on a recycled row it is the card or blank placeholder
            // left from earlier use.
            var itemView = row!!.getChildAt(i)
            var att = false

            if (itemView == null) {
                att = true
            }

            if (dataPosition < mData.size) {
                itemView = getItemView(dataPosition, itemView, columnWidth)

                // Detach view if did not attach to row
                if (itemView !== row.getChildAt(i)) {

                    if (row.getChildAt(i) != null) {
                        row.removeView(row.getChildAt(i))
                    }

                    att = true
                }

                itemView!!.visibility = View.VISIBLE

            } else {
                // Past the end of the data, a plain View fills the slot. INVISIBLE rather than
                // GONE keeps its width, so the cards in a short last row stay aligned with the
                // rows above.
                if (itemView == null) {
                    itemView = View(mActivity)
                }

                itemView.visibility = View.INVISIBLE

            }

            if (att) {
                row.addView(itemView, i)
            }

            // Children added to a LinearLayout without params get LinearLayout.LayoutParams from
            // addView, so this cast holds for both new and reused children.
            val lp = itemView!!.layoutParams as LinearLayout.LayoutParams
            lp.width = columnWidth
            // Outer columns get the full padding on their outer side and half on the inner side;
            // inner columns get half on each side. With padding 16 that gives 16 at both edges and
            // 8 + 8 = 16 between neighbours.
            if (i == 0) {
                lp.setMargins(horizontalPadding, 0, (horizontalPadding / 2).toInt(), 0)
            } else if (i == mNumColumns - 1) {
                lp.setMargins((horizontalPadding / 2).toInt(), 0, horizontalPadding, 0)
            } else {
                lp.setMargins((horizontalPadding / 2).toInt(), 0, (horizontalPadding / 2).toInt(), 0)
            }

            itemView.layoutParams = lp
        }

        return row!!
    }

    private fun getItemView(position: Int, convertView: View?, containerWidth: Int): View {

        val item = getItem(position)
        // Only a ProductItemView is reused; anything else, such as a blank placeholder, is
        // replaced by a freshly inflated issue_list_item.
        val itemView: ProductItemView = if (convertView is ProductItemView) {
            convertView
        } else LayoutInflater.from(mActivity).inflate(R.layout.issue_list_item, null, false) as ProductItemView

        val image = ViewHolder.get<View>(itemView, R.id.image) as ImageView?

        val thumbFrame = ViewHolder.get<View>(itemView, R.id.issue_thumbnail_frame)
        val title = ViewHolder.get<View>(itemView, R.id.product_title) as TextView?
        val description = ViewHolder.get<View>(itemView, R.id.product_description) as TextView?
        val downloadText = ViewHolder.get<View>(itemView, R.id.download_textview) as TextView?
        val badgeFrame = ViewHolder.get<View>(itemView, R.id.badge_frame)

        val buyButton = ViewHolder.get<View>(itemView, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get<View>(itemView, R.id.download_button) as Button?
        val cancelButton = ViewHolder.get<View>(itemView, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get<View>(itemView, R.id.read_button) as Button?
        val playButton = ViewHolder.get<View>(itemView, R.id.play_button) as Button?
        val buyStar = ViewHolder.get<View>(itemView, R.id.favorite_button) as FavoriteStarView?
        val progressBar = ViewHolder.get<View>(itemView, R.id.download_progress) as ProgressBar?

        if (item != null) {

            itemView.setProduct(item)
            // downloadProgress is read as (done, total): a pair of (40, 200) shows the bar at 40
            // of 200.
            if(item.state == ProductInfo.STATE_DOWNLOADING || item.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                val downloadProgress = item.downloadProgress
                if(downloadProgress != null) {
                    progressBar!!.max = downloadProgress.second.toInt()
                    progressBar.progress = downloadProgress.first.toInt()
                }
            }
            // Called after the product and the progress are set, so the item view refreshes from
            // the current item.
            itemView.onProductInfoChanged()
            if(badgeFrame != null) {
                // A missing key reads as false, so the badge stays hidden until something stores
                // true for this id.
                badgeFrame.visibility = if (mBadgePrefs.getBoolean(item.id.toString(), false)) View.VISIBLE else View.GONE
            }
            if(buyStar!=null){
                // Items with type 1 get no favorite star.
                if(item.type==1){
                    buyStar.visibility= View.GONE
                }else {
                    // The listener is cleared before the stored state is applied, so that
                    // setChecked on a recycled view does not reach a listener bound to another
                    // item.
                    buyStar.setOnCheckedChangeListener(null)
                    val isChecked = item.isFavorite!!

                    buyStar.setChecked(isChecked)

                    buyStar.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(item, badgeFrame!!,(mActivity  as AlvaVexActivity)))
                }
            }
            // Listeners are rebuilt on every bind so that a recycled card acts on the item it now
            // shows.
            downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(item,badgeFrame!!,null))
            cancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(item,badgeFrame,null))
            buyButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(item,badgeFrame,null))
            // The read action depends on contentType: "html", "pdf" and "grid" get their own
            // listeners, and every other type, including "video" and null, gets the general read
            // listener.
            if(item.contentType != null && item.contentType.equals("html")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(item,badgeFrame,fm))
            }else if (item.contentType != null && item.contentType.equals("pdf")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(item,badgeFrame,fm))
            }else if (item.contentType != null && item.contentType.equals("grid")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(item,badgeFrame,fm))
            }else  {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(item,badgeFrame,fm))
            }
            // Only "video" items get a play listener here.
            if(item.contentType != null && item.contentType.equals("video")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(item,badgeFrame,fm))
            }

            ImageLoader.getInstance().displayImage(item.coverUrl, image!!, mDisplayImageOptions)

            // Cover frame keeps a fixed aspect ratio relative to the column width minus padding
            val heightScal = 1.33f
            // The cover frame height is the column width minus twice grid_item_padding, times
            // 1.33. With a column of 300 and padding 10: 280 * 1.33 = 372.4, cut to 372.
            val containerPaddingH = (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2)
            val coverWidth = (1.0f * containerWidth
                    - containerPaddingH)
            val coverHeight = ((coverWidth * heightScal).toInt())
            val lp = thumbFrame!!.layoutParams
            lp.height = coverHeight
            thumbFrame.layoutParams = lp

            // A tap on the cover follows the same content-type mapping as the read button, except
            // that "video" plays the video and unknown types open ThumbNailClickListener.
            if(item.contentType != null && item.contentType.equals("html")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                image.setOnClickListener(ItemViewHelper.ReadZipClickListener(item,badgeFrame,fm))
            }else if (item.contentType != null && item.contentType.equals("pdf")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                image.setOnClickListener(ItemViewHelper.ReadPDFClickListener(item, badgeFrame, fm))
            }else if (item.contentType != null && item.contentType.equals("video")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                image.setOnClickListener(ItemViewHelper.PlayVideoClickListener(item, badgeFrame, fm))
            }else if (item.contentType != null && item.contentType.equals("grid")) {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                image.setOnClickListener(ItemViewHelper.ReadGridClickListener(item,badgeFrame,fm))
            }else  {
                val fm = (mActivity  as FragmentActivity).getSupportFragmentManager()
                image.setOnClickListener(ItemViewHelper.ThumbNailClickListener(item,badgeFrame,fm))
            }

            title!!.text = item.title
            if (description != null) {
                description.text = item.description
            }
        }

        return itemView
    }

    override fun getCount(): Int {
        // Rows are rounded up: 7 items in 3 columns give 2.33, so 3 rows, and the last row shows
        // one card and two invisible slots.
        val itemsInRow = mData.size * 1f / numColumns
        return Math.ceil(itemsInRow.toDouble()).toInt()
    }

    override fun getFilter(): Filter {
            // The filter is built once. Later calls to setData change both what is shown and what
            // the filter searches.
            if(folderFiler==null)
                // Built from mIssueData as it stands at the first call.
                folderFiler = FolderFilter(mIssueData!!)
            return folderFiler as FolderFilter
    }

    /**
     * Here position is an item index, not a row index. Past the end of mData this returns null,
     * and getItemView then returns the view without binding it.
     */
    override fun getItem(position: Int): ProductInfo? {
        var i = 0
        for (info in mData!!) {
            if (i++ == position)
                return info
        }
        return null
    }

    /**
     * The id is just the row position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Setting this redraws the list, because both the row count and the item-to-column mapping
     * depend on it.
     */
    var numColumns: Int
        get() = mNumColumns
        set(numColumns) {
            mNumColumns = numColumns
            notifyDataSetChanged()
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The width comes from the parent, else from the recycled row, else stays 0.
        var baseWidth = 0

        if (parent != null) {
            baseWidth = parent.width
        } else if (convertView != null) {
            baseWidth = convertView.width
        }

        // Integer division throughout. Example: parent 1080, 3 columns, padding 24 gives base 360,
        // then 360 - 24 = 336, then 336 - 8 = 328. Three columns of 328 plus margins of 36 + 24 +
        // 36 add up to 1080.
        baseWidth /= mNumColumns

        val horizontalPadding = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        var columnWidth = baseWidth - horizontalPadding
        columnWidth -= horizontalPadding / mNumColumns

        return getItemRow(position, convertView, columnWidth, horizontalPadding)
    }


    /**
     * Replaces the displayed list, the filter source and, if the filter already exists, that
     * filter's source. The list shown becomes the full new list.
     */
    fun setData(foldersIssuesData: List<ProductInfo>) {
        this.mData = foldersIssuesData
        this.mIssueData = foldersIssuesData
        folderFiler?.mFolderData = foldersIssuesData
        notifyDataSetChanged()
    }

    /**
     * As with any android.widget.Filter, performFiltering runs on a worker thread and
     * publishResults runs on the UI thread.
     */
    inner class FolderFilter(mFolderData: List<Any>) : Filter() {
        var mFolderData: List<Any> = mFolderData

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty constraint returns the whole source unchanged.
            if (constraint != null && constraint!!.length > 0) {
                val tempList = ArrayList<Any>()
                val size = mFolderData.size
                var isTrue = false
                for (i in 0 until size) {
                    isTrue=false
                    // A folder is kept when its own name contains the text, or when
                    // filterSubFolder finds a matching issue or subfolder below it. Matching
                    // ignores case in the default locale.
                    if(mFolderData[i]  is Folders){
                        val tempFolder = mFolderData[i] as Folders
                        isTrue = filterSubFolder(tempFolder, constraint)
                        if(isTrue)
                            filterSubFolderResult =false
                        if (tempFolder.name!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())) || isTrue)
                            tempList.add(tempFolder)
                    }
                    // An issue is kept when its title or its description contains the text.
                    if(mFolderData[i]  is ProductInfo){
                        var productInfo = mFolderData[i] as ProductInfo

                        if (productInfo.title!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())) || productInfo.description!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())))
                            tempList.add(productInfo)
                    }
                }
                results.count = tempList.size
                results.values = tempList
            } else {
                results.count = mFolderData.size
                results.values = mFolderData
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if(results != null && results.values != null) {
                // An empty result posts SearchEvent(true) before the redraw.
                mData = results.values as List<ProductInfo>

                if(mData.isEmpty()){
                    EventBus.getDefault().post(SearchEvent(true))
                }
                notifyDataSetChanged()
            }
        }

        /**
         * The folder's own issues are checked first. After that, each subfolder is examined in
         * turn, by name and then recursively.
         */
        private fun filterSubFolder(folders: Folders, constraint: CharSequence?): Boolean {
            val result: Boolean
            var isTrue = false
            var subFolders = folders.subFoldersData
            // The folder's own issues are checked before any subfolder, so a matching issue
            // returns without looking at the subfolders.
            isTrue = filterIssueInFolder(folders, constraint)
            result = false
            if(isTrue){
                return true
            }else{
                if(subFolders != null && subFolders.size>0){
                    if(subFolders.size>0){
                        for (subfolder in subFolders) {
                        if (subfolder!!.name!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))){
                            return true
                        }else if (filterSubFolder(subfolder, constraint)) {
                            return true
                        }
                        }
                    }
                }
            }
            return result
        }

      /**
       * Checks this subfolder's issues first, then each child by name, then each child
       * recursively. The nested calls' return values are ignored, and the result travels through
       * filterSubFolderResult. If the flag is already true on entry, the call skips the child scan
       * and returns true.
       */
      private fun filterSubFolder(subFolder: SubFolders, constraint: CharSequence?): Boolean {
            var subfolderData = subFolder.sub_folders
            var isTrue = false

        isTrue = filterIssueInSubFolder(subFolder, constraint)

        if(!filterSubFolderResult && isTrue) {
            filterSubFolderResult = true
            return true
        }

        if(!filterSubFolderResult) {
            if (subfolderData != null && subfolderData!!.size > 0) {
                for (i in subfolderData.indices) {
                    var tempSubfolder = subfolderData.get(i)
                    if (tempSubfolder!!.name!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                        filterSubFolderResult = true
                        return true
                    } else {
                        if (!filterSubFolderResult)
                            filterSubFolder(tempSubfolder, constraint)
                    }
                }
            }
        }
        return filterSubFolderResult
        }

        private fun filterIssueInFolder(folders: Folders, constraint: CharSequence?): Boolean {
            // Each product in IssueManager's list is compared with every id in issue_ids, so the
            // cost grows with products times ids. A hit needs the same id and the text in the
            // title or description.
            var mList = IssueManager.getInstance()!!.productList
            for (productInfo in mList) {
                for (i in 0 until folders.issue_ids!!.size) {
                    if (productInfo.id == folders.issue_ids!!.get(i)) {
                        if (productInfo.title!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())) || productInfo.description!!.lowercase(Locale.getDefault()).contains(
                                constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        private fun filterIssueInSubFolder(subFolder:SubFolders, constraint: CharSequence?): Boolean {
            // Same test as filterIssueInFolder, but against the subfolder's own issue_ids.
            var mList = IssueManager.getInstance()!!.productList
            for (productinfo in mList) {
                for (i in 0 until subFolder.issue_ids!!.size) {
                    if (productinfo.id == subFolder.issue_ids!!.get(i)) {
                        if (productinfo.title!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())) || productinfo.description!!.lowercase(Locale.getDefault()).contains(
                                constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            return true
                        }
                    }
                }
            }
            return false
        }
    }
}
