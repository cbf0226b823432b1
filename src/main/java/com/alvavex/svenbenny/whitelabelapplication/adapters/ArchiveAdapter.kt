/*
 * List adapter that shows archived products as grid cells with a cover image, a title and an
 * optional description. getView reuses or inflates a ProductItemView and hides every purchase,
 * download, read, play, badge, tap-to-read and favorite control. It loads the cover through
 * Universal Image Loader with display options shared by all cells, and sizes the image from the
 * parent width and column count. Finally it switches the cell into archive mode.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.BaseProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

class ArchiveAdapter(context: Context, resource: Int, objects: List<ProductInfo>) :
    ArrayAdapter<ProductInfo>(context, resource, objects) {
    /**
     * Built once per adapter and shared by all cells. The thumbnail drawable stands in while
     * loading, on failure and for an empty URL, and loaded covers fade in over 250 ms.
     */
    private val mDisplayImageOptions: DisplayImageOptions = DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.issue_cover_thumbnail)
            .showImageOnFail(R.drawable.issue_cover_thumbnail)
            .showImageOnLoading(R.drawable.issue_cover_thumbnail)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(FadeInBitmapDisplayer(250))
            .build()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val productInfo = getItem(position)
        var view: BaseProductItemView
        // Only a ProductItemView is reused. Any other recycled view is ignored and a fresh cell is
        // inflated without a parent.
        if (convertView != null && convertView is ProductItemView) {
            view = convertView
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.issue_list_item, null) as ProductItemView
        }

        val image = ViewHolder.get<ImageView>(view, R.id.image)
        val mTitle = ViewHolder.get<TextView>(view, R.id.product_title)
        val mDescription = ViewHolder.get<TextView>(view, R.id.product_description)
        val purchaseButton = ViewHolder.get<View>(view, R.id.purchase_button)
        val downloadButton = ViewHolder.get<View>(view, R.id.download_button)
        val downloadCancelButton = ViewHolder.get<View>(view, R.id.download_cancel_button)
        val readButton = ViewHolder.get<View>(view, R.id.read_button)
        val playButton = ViewHolder.get<View>(view, R.id.play_button)
        val badge = ViewHolder.get<View>(view, R.id.badge_frame)
        val tapToRead = ViewHolder.get<View>(view, R.id.tap_to_read)
        val favoriteButton = ViewHolder.get<View>(view, R.id.favorite_button)
        // Every control is hidden on each bind, because a recycled cell can still carry the
        // visibility set for an earlier item. The layout must contain each of these ids, or the
        // force-unwrap throws.
        purchaseButton!!.visibility = View.GONE
        downloadButton!!.visibility = View.GONE
        downloadCancelButton!!.visibility = View.GONE
        readButton!!.visibility = View.GONE
        playButton!!.visibility = View.GONE
        badge!!.visibility = View.GONE
        tapToRead!!.visibility = View.GONE
        favoriteButton!!.visibility = View.GONE
        val imageLoader = ImageLoader.getInstance()
        imageLoader.displayImage(productInfo!!.coverUrl, image, mDisplayImageOptions)
        val padding = context.resources.getDimension(R.dimen.grid_item_padding)
        val columns = context.resources.getInteger(R.integer.library_grid_items)
        // Height is the column width minus padding on both sides, times 1.33. The parent width is
        // divided as an integer before the float math. For example, a 1080 px parent, 3 columns
        // and 8 px padding give (360 - 16) * 1.33 = 457.52, truncated to 457.
        val imageHeight = ((parent.width / columns * 1.0f - padding * 2f) * 1.33f).toInt()

        var params = image!!.layoutParams
        params.height = imageHeight
        image.layoutParams = params
        mTitle!!.text = productInfo.title
        // Description is the only optional view; the layout may leave it out.
        mDescription?.let{
            mDescription.text = productInfo.description
        }
        view.setArchiveMode()

        return view
    }
}
