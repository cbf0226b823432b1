/*
 * Shows one product's preview screen: it wires the action buttons to listeners from
 * ItemViewHelper, fills an image ViewPager with the cover and extra images, and pulses that pager
 * while a download's total size is unknown. The pager's own animation field is the only record of
 * whether it is pulsing; the start and cancel methods both read and reset it. Child views are
 * fetched through ViewHolder, which caches them in this view's tag. onFinishInflate sets up the
 * share button and description scrolling once, and setProduct rebinds everything each time a
 * product is assigned.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import kotlin.jvm.JvmOverloads

class ProductPreviewItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : BaseProductItemView(context, attrs, defStyle) {
    var mContext: Context? = null

    /**
     * Pulses the image pager while the total size of the download is unknown.
     * @param downloadProgress progress of the download
     * @param totalSize size of the download.
     * @param isProgressive whether this is an update to the download progress
     */
    override fun onDownloadProgress(downloadProgress: Long, totalSize: Long, isProgressive: Boolean) {
        super.onDownloadProgress(downloadProgress, totalSize, isProgressive)
        // post defers the change to the view's message queue, so the animation is always started
        // or cancelled on the UI thread, whatever thread reported the progress.
        post {
            // A total size of zero or less, such as 0 or -1, counts as unknown and starts the
            // pulse; any positive size stops it.
            if (totalSize <= 0) {
                startIndeterminateAnimation()
            } else {
                cancelIndeterminateAnimation()
            }
        }
    }

    /**
     * Clearing the animation field is what lets startIndeterminateAnimation start a new pulse
     * later.
     */
    override fun cancelIndeterminateAnimation() {
        val issueReview = ViewHolder.get<ViewPager>(this, R.id.issue_preview_image_pager)
        if (issueReview != null) {
            if (issueReview.animation != null) {
                issueReview.animation!!.cancel()
            }
            // The field is reset to null even when no animation was running.
            issueReview.animation = null
        }
    }

    override fun startIndeterminateAnimation() {
        val issueReview = ViewHolder.get<ViewPager>(this, R.id.issue_preview_image_pager)
        // The null check keeps repeated progress updates from restarting the pulse and resetting
        // its phase.
        if (issueReview != null && issueReview.animation == null) {
            // The pager fades from full opacity to a third over 1000 ms, then reverses, repeating
            // forever, so one full pulse takes two seconds.
            val animation = AlphaAnimation(1.0f, 0.33f)
            animation.duration = 1000
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            issueReview.startAnimation(animation)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // In the layout editor the view returns early and skips the service lookup and child
        // setup.
        if (isInEditMode) {
            return
        }

        // The cast throws if sharing_button is not a Button.
        val shareButton = findViewById<View>(R.id.sharing_button) as Button
        val fulfillmentService = FulfillmentService.getService()
        val appConfig = fulfillmentService?.mAppConfig
        // The share button is hidden when the service or its config is null, as well as when
        // sharing is disabled.
        if (appConfig != null && appConfig.isSharingEnabled) {
            shareButton.visibility = View.VISIBLE
        } else {
            shareButton.visibility = View.GONE
        }
        
        val descriptionText = findViewById<TextView>(R.id.product_description)
        // The description text can then scroll inside its own bounds when it is longer than its
        // view.
        descriptionText.movementMethod = ScrollingMovementMethod()
    }

    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        // The pulse is cancelled whenever product info changes; post runs this on the UI thread.
        post { cancelIndeterminateAnimation() }
    }

    /**
     * Bind to a [ProductInfo]
     * @param product the product whose data is to be bound to this view
     */
    override fun setProduct(product: ProductInfo?) {
        super.setProduct(product)

        // These lookups go through ViewHolder, so rebinding a reused view does not repeat
        // findViewById. The cache replaces any other tag on this view.
        val purchaseButton = ViewHolder.get<Button>(this, R.id.purchase_button)
        val downloadButton = ViewHolder.get<Button>(this, R.id.download_button)
        val cancelButton = ViewHolder.get<Button>(this, R.id.download_cancel_button)
        val readButton = ViewHolder.get<Button>(this, R.id.read_button)
        val playButton = ViewHolder.get<Button>(this, R.id.play_button)
        val previewButton = ViewHolder.get<Button>(this, R.id.preview_button)

        // The badge frame, passed to the click listeners
        val button = ViewHolder.get<View>(this, R.id.badge_frame)
        
        // The subscribe button
        val subscribeButton = ViewHolder.get<Button>(this, R.id.subscribe_button)
        
        // The share button
        val shareButton = ViewHolder.get<Button>(this, R.id.sharing_button)
        val tapToRead = ViewHolder.get<View>(this, R.id.tap_to_read)
        val extractTxt = ViewHolder.get<TextView>(this, R.id.extract_txt)
        val extractProgressTxt = ViewHolder.get<TextView>(this, R.id.extract_progress_txt)

        // Add click listeners; these are implemented in ItemViewHelper.
        downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(product, button, null))
        cancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(product, button, null))
        purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(product, button, null))
        // The product must not be null. contentType picks the read listener: "html", "pdf" and
        // "grid" each get their own listener, and any other value gets the generic one. Each
        // branch casts the context to FragmentActivity and throws if it is not one.
        if (product!!.contentType == "html") {
            val alvaVexActivity = context as FragmentActivity
            readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(product, button, alvaVexActivity.supportFragmentManager))
        } else if (product.contentType == "pdf") {
            val alvaVexActivity = context as FragmentActivity
            readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(product, button, alvaVexActivity.supportFragmentManager))
        } else if (product.contentType == "grid") {
            val alvaVexActivity = context as FragmentActivity
            readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(product, button, alvaVexActivity.supportFragmentManager))
        } else {
            val alvaVexActivity = context as FragmentActivity
            readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, button, alvaVexActivity.supportFragmentManager))
        }
        // The play button gets a listener only for "video"; for other types its listener is not
        // touched here.
        if (product.contentType == "video") {
            val alvaVexActivity = context as FragmentActivity
            playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(product, button, alvaVexActivity.supportFragmentManager))
        }
        val alvaVexActivity1 = context as FragmentActivity
        // The preview button reuses the download listener but, unlike the download button, passes
        // a fragment manager.
        previewButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(product, button, alvaVexActivity1.supportFragmentManager))

        // Set the isFavorite status of the favorites widget.
        val favoriteButton = ViewHolder.get<FavoriteStarView>(this, R.id.favorite_button)
        // If we don't unset the listener the next assignment will set off the state
        // changed listener.
        favoriteButton!!.setOnCheckedChangeListener(null)
        // isFavorite must not be null, or this line throws.
        favoriteButton.isChecked = product.isFavorite!!
        // Here the context must also be a AlvaVexActivity, a stricter requirement than the casts
        // above.
        favoriteButton.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(product, button, context as AlvaVexActivity))
        // Tap-to-read always uses the generic read listener with no fragment manager, whatever the
        // content type.
        tapToRead!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, button, null))

        // Set up the image gallery.
        val adapter = ImagePagerAdapter()
        val imagePager = ViewHolder.get<ViewPager>(this, R.id.issue_preview_image_pager)
        // A new adapter is set on each bind, replacing the pages of the previous product.
        imagePager!!.adapter = adapter
        // The container is optional; with a safe cast, a missing or different view simply skips
        // this step.
        val pagerContainer = findViewById<View>(R.id.pager_container) as? IssuePreviewPageContainer
        pagerContainer?.setViewPager(imagePager)
        // Two pages on each side of the current one stay instantiated.
        imagePager.offscreenPageLimit = 2
        imagePager.pageMargin = resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_negative_page_margin)
        // The cover goes first, then the extra images. For example, a cover plus three imageUrls
        // gives four pages with the cover at index 0. A null or empty cover URL is skipped.
        val amalgamation = mutableListOf<String>()
        if (!TextUtils.isEmpty(mProduct!!.coverUrl)) {
            amalgamation.add(mProduct!!.coverUrl!!)
        }
        if (mProduct!!.imageUrls != null) {
            amalgamation.addAll(mProduct!!.imageUrls!!)
        }
        // The adapter gets its own copy of the list.
        adapter.imageUrls = ArrayList(amalgamation)
        adapter.notifyDataSetChanged()

        val pageIndicator = findViewById<View>(R.id.pager_indicator) as IssuePreviewPageIndicator
        // The indicator is shown only for two or more pages. INVISIBLE keeps its space in the
        // layout, and the non-safe cast throws if the view is missing.
        if (adapter.count > 1) {
            pageIndicator.setViewPager(imagePager)
            pageIndicator.visibility = View.VISIBLE
        } else {
            pageIndicator.visibility = View.INVISIBLE
        }

        if (showSubscribeButton()) {
            subscribeButton!!.visibility = View.VISIBLE
            subscribeButton.setOnClickListener(ItemViewHelper.SubscribeClickListener(product, button, null))
        } else {
            subscribeButton!!.visibility = View.GONE
        }
        shareButton!!.setOnClickListener(ItemViewHelper.ShareClickListener(product, button, null))
    }

    /**
     * It is an inner class so it can read the outer view's resources for margins and padding.
     */
    inner class ImagePagerAdapter : PagerAdapter() {
        var imageUrls: List<String>? = null
        /**
         * Built once per adapter: images are cached in memory and on disk and fade in over 250 ms.
         */
        val displayOptions: DisplayImageOptions

        init {
            val optionsBuilder = DisplayImageOptions.Builder()

            optionsBuilder.cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(FadeInBitmapDisplayer(250))
            displayOptions = optionsBuilder.build()
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // This works because instantiateItem returns the page's view itself as the key object.
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            // A null list means zero pages.
            return imageUrls?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val context = container.context
            val imageView = CancellableImageView(context)
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
            lp.gravity = Gravity.CENTER
            // Margins and padding are applied only on the left and right.
            lp.setMargins(resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_margin),
                    0,
                    resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_margin),
                    0)
            imageView.layoutParams = lp
            imageView.setPadding(resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding),
                    0,
                    resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding),
                    0)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            val loader = ImageLoader.getInstance()
            // The pager asks only for positions below getCount, so the list is non-null whenever
            // this runs.
            loader.displayImage(imageUrls!![position], imageView, displayOptions)
            container.addView(imageView)
            return imageView
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // The key object is the view itself, so an identity check is enough.
            return view === `object`
        }

        inner class CancellableImageView(context: Context) : ImageView(context) {
            override fun onDetachedFromWindow() {
                // Cancelling the pending load keeps a late bitmap from landing in a detached view.
                // Clearing the drawable drops its bitmap reference before the normal detach runs.
                ImageLoader.getInstance().cancelDisplayTask(this)
                this.setImageDrawable(null)
                super.onDetachedFromWindow()
            }
        }
    }
}
