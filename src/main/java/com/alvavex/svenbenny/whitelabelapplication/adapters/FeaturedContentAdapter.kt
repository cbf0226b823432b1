/*
 * Shows a product's images as pager pages. setProductInfo rebuilds the URL list with the cover
 * first, then the other images, and asks the pager to refresh. instantiateItem inflates a
 * FeaturedProductImageView for each position, attaches the shared click listener and starts an
 * asynchronous Universal Image Loader request. destroyItem removes the page and cancels its
 * pending load. setClickListener must run before pages are instantiated, because existing pages
 * keep the listener they were given.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedProductImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

class FeaturedContentAdapter : PagerAdapter() {

    private var mProductInfo: ProductInfo? = null
    private var mImageUrls: MutableList<String>? = null
    private var mOnClickListener: View.OnClickListener? = null
    /**
     * Loaded bitmaps are cached in memory and on disk, and each one fades in over 250 ms.
     */
    private val mOpts: DisplayImageOptions =
            DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(FadeInBitmapDisplayer(250))
                    .build()

    override fun getCount(): Int {
        // The count stays 0 until setProductInfo has built the URL list.
        return if (mImageUrls != null) {
            mImageUrls!!.size
        } else 0
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a
        // new URL list is always shown in full.
        return POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        if (obj is FeaturedProductImageView) {
            val imgView = obj.findViewById<View>(R.id.image) as ImageView
            // Cancelling the request stops a download that finishes later from being drawn into a
            // view the pager no longer shows.
            ImageLoader.getInstance().cancelDisplayTask(imgView)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(container.context).inflate(R.layout.product_image, container, false) as FeaturedProductImageView
        itemView.setProductInfo(mProductInfo)
        val imgView = itemView.findViewById<View>(R.id.image) as ImageView
        imgView.setOnClickListener(mOnClickListener)
        ImageLoader.getInstance().displayImage(mImageUrls!![position], imgView, mOpts)
        container.addView(itemView)
        return itemView
    }

    fun setClickListener(onClickListener: View.OnClickListener) {
        mOnClickListener = onClickListener
    }

    fun setProductInfo(productInfo: ProductInfo) {
        mProductInfo = productInfo
        if (productInfo != null) {
            // The existing list is emptied and reused; a new one is created only on the first
            // call.
            mImageUrls?.clear() ?: run { mImageUrls = mutableListOf() }

            // Example: cover "c" with imageUrls [a, b] gives [c, a, b], so getCount returns 3 and
            // the cover is page 0.
            mProductInfo?.coverUrl?.let {
                mImageUrls?.add(it)
            }
            mProductInfo?.imageUrls?.let {
                mImageUrls?.addAll(it)
            }
            notifyDataSetChanged()
        }
    }
}
