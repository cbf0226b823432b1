/*
 * Shows a product thumbnail with a download progress bar and a tap-to-read label, and updates them
 * from the ProductInfo it listens to. setProductInfo registers the view as the listener, and
 * progress and state callbacks then post their UI changes onto the view's thread. onFinishInflate
 * must bind the child views first; until it does, both callbacks return without doing anything. A
 * repeating fade of the thumbnail stands for progress that has no known size, and the bar counts
 * down the bytes still to fetch.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.alvavex.svenbenny.applib.util.AlvaVexAnimationUtils
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class FeaturedProductImageView : RelativeLayout, ProductInfo.ProductInfoChangedListener {
    /**
     * Starts false, so the first progress update after a reset sets the bar directly instead of
     * animating it.
     */
    private var mAnimateDownloadProgress = false
    private var mProductInfo: ProductInfo? = null
    protected var mDownloadProgressBar: ProgressBar? = null
    protected var mTapToRead: TextView? = null
    protected var mThumbNailView: View? = null
    private var mAllowTapToRead = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    override fun onDecompressProgress(offset: Int, total: Int) {}
    private fun cancelIndeterminateAnimation() {
        mThumbNailView ?: return
        // Clearing the animation as well as cancelling it lets startIndeterminateAnimation start a
        // new fade later.
        if (mThumbNailView!!.animation != null) mThumbNailView!!.animation.cancel()
        mThumbNailView!!.animation = null
    }

    private fun startIndeterminateAnimation() {
        mThumbNailView ?: return
        // Repeated calls leave a running fade alone instead of restarting it.
        if (mThumbNailView!!.animation == null) {
            val anim = AlphaAnimation(1.0f, 0.33f)
            anim.duration = 1000
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            mThumbNailView!!.startAnimation(anim)
        }
    }

    fun allowTapToRead(allowTapToRead: Boolean) {
        mAllowTapToRead = allowTapToRead
        // Only the ready-to-read state is handled here; in other states the label keeps whatever
        // onProductInfoChanged last set.
        if (mTapToRead != null && mProductInfo != null &&
                mProductInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) mTapToRead!!.visibility = if (mAllowTapToRead) VISIBLE else GONE
    }

    override fun onDownloadProgress(offset: Long, total: Long, isProgressive: Boolean) {
        if (mDownloadProgressBar == null) return
        post {
            // A total of zero or less means the size is unknown, so the thumbnail fades instead of
            // the bar moving.
            if (total <= 0) { // indeterminate progress -- progress completely unknown
                startIndeterminateAnimation()
                return@post
            }
            cancelIndeterminateAnimation()
            mDownloadProgressBar!!.max = total.toInt()
            if (offset <= 0) mDownloadProgressBar!!.progress = total.toInt()
            if (!mAnimateDownloadProgress) {
                // The bar shows the remaining amount: total 100 and offset 30 give a progress of
                // 70.
                mDownloadProgressBar!!.progress = (total - offset).toInt()
                mAnimateDownloadProgress = true
            } else {
                // Every later update animates the bar to the new remaining amount over 500 ms.
                AlvaVexAnimationUtils.createProgressAnimator(mDownloadProgressBar!!, (total - offset).toInt(), 500).start()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mDownloadProgressBar = findViewById<View>(R.id.download_progress) as ProgressBar
        mDownloadProgressBar!!.isIndeterminate = false
        mTapToRead = findViewById<View>(R.id.tap_to_read) as TextView
        mThumbNailView = findViewById(R.id.image)
    }

    override fun onProductInfoChanged() {
        if (mDownloadProgressBar == null) return
        post {
            mDownloadProgressBar!!.isIndeterminate = false
            val product = mProductInfo ?: return@post
            // Downloading shows the bar, ready-to-read only updates the label, and decompressing
            // shows the bar with the fade; any other state falls through to the reset below.
            if (product.state == ProductInfo.STATE_DOWNLOADING) {
                mDownloadProgressBar!!.visibility = VISIBLE
                return@post
            }
            if (product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                if (mTapToRead != null) mTapToRead!!.visibility = if (mAllowTapToRead) VISIBLE else GONE
                return@post
            } else if (product.state == ProductInfo.STATE_DECOMPRESSING) {
                mDownloadProgressBar!!.visibility = VISIBLE
                startIndeterminateAnimation()
                return@post
            }
            cancelIndeterminateAnimation()
            mDownloadProgressBar!!.visibility = INVISIBLE
            // Resetting this makes the next download's first update jump straight to its value.
            mAnimateDownloadProgress = false
            if (mTapToRead != null) mTapToRead!!.visibility = GONE
        }
    }

    fun setProductInfo(product: ProductInfo?) {
        // Unregisters from the previous product so its changes no longer reach this view.
        if (mProductInfo != null) mProductInfo!!.removeStateUpdateListener(this)
        mProductInfo = product
        if (mProductInfo != null) {
            mProductInfo!!.addStateUpdateListener(this)
            if (mTapToRead != null && mProductInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) mTapToRead!!.visibility = if (mAllowTapToRead) VISIBLE else GONE
        }
    }
}
