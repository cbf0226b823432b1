/*
 * ViewPager adapter that builds one clickable image page per banner. instantiateItem creates a
 * full-size ProportionalImageView, attaches a BannerClickListener with the parsed link, and loads
 * the image with disk and memory caching. A single loading listener, shared by every page, then
 * scales the image to the screen width and resizes the enclosing BannerViewPager. The page view
 * itself serves as the key object, which destroyItem and isViewFromObject rely on.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.ProportionalImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class BannerViewAdapter (val mBanners: List<Banner>?, maxBannerWidth: Int, maxBannerHeight: Int) :
        PagerAdapter(){
    /**
     * Reference banner size; the load listener uses it to derive one common scale and pager
     * height.
     */
    private var mMaxBannerWidth: Int = 0
    private var mMaxBannerHeight: Int = 0
    private val mDisplayImageOptions: DisplayImageOptions
    private val mImageLoadingListener: SimpleImageLoadingListener


    init {
        this.mMaxBannerWidth = maxBannerWidth
        this.mMaxBannerHeight = maxBannerHeight

        mDisplayImageOptions = DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build()
        // Scale is the screen width over the reference width, applied to both axes. The pager
        // height comes from the reference height, not from the loaded bitmap, so every page sets
        // the same height. For example, a 1080 px screen and a 720x300 reference give a scale of
        // 1.5 and a height of 450.
        mImageLoadingListener = object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View, loadedImage: Bitmap?) {
                val res = view.context.resources
                val currentWidth = res.displayMetrics.widthPixels
                val scale = currentWidth / mMaxBannerWidth.toFloat()
                val matrix = Matrix()
                matrix.setScale(scale, scale)
                val imageView = view as ImageView
                imageView.imageMatrix = matrix
                val parent = view.getParent()
                if (parent != null && parent is BannerViewPager) {
                    val allImageHeight = (mMaxBannerHeight * scale).toInt()
                    parent.setHeight(allImageHeight)
                }
            }
        }
    }
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        // A null list counts as empty, so there are no pages for instantiateItem to build.
        return mBanners?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val banner = mBanners!![position]
        val bannerLink = banner.link
        val bannerImageUrl = banner.image
        // A banner without a link gets a null destination, and its click listener then ignores
        // taps.
        var destination: Uri? = null
        if (bannerLink != null) {
            destination = Uri.parse(bannerLink)
        }
        val context: Context = container.getContext()
        val imageView = ProportionalImageView(context)
        val params = ViewPager.LayoutParams()
        params.width = ViewPager.LayoutParams.MATCH_PARENT
        params.height = ViewPager.LayoutParams.MATCH_PARENT
        imageView.layoutParams = params
        imageView.setOnClickListener(BannerClickListener(destination, container))
        container.addView(imageView)
        val imageLoader = ImageLoader.getInstance()
        imageLoader.displayImage(bannerImageUrl, imageView, mDisplayImageOptions, mImageLoadingListener)
        return imageView
    }



    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged
     * instead of keeping the existing ones.
     */
    override fun getItemPosition(`object`: Any): Int {
        // Image needs to be refreshed
        return PagerAdapter.POSITION_NONE
    }
    override fun isViewFromObject(view: View, o: Any): Boolean {
        // Pages are keyed by the view that instantiateItem returns, so an identity check is
        // enough.
        return view === o
    }
}
