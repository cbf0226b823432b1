/*
 * Renders one product row and keeps it in step with a ProductInfo. It registers itself as that
 * product's state listener through setProduct and the attach and detach callbacks. State changes
 * arrive in onProductInfoChanged, which maps each state to a ProductStateTask and runs it on the
 * main thread to switch which buttons and labels are shown. Download and decompression progress
 * callbacks drive the progress bar, the percentage text and a pulsing thumbnail, each hopping to
 * the main thread first. A Handler and Runnable pair, shared with ProductStateTask, cycles the
 * extraction text every 500 ms until a final state clears both fields.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alvavex.svenbenny.applib.util.AlvaVexAnimationUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Child views are looked up once in onFinishInflate, and ProductStateTask reads and writes the
 * public fields directly, so a subclass's layout must provide the ids used there; those
 * dereferenced with !! are required.
 */
abstract class BaseProductItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle), ProductInfo.ProductInfoChangedListener {
    var mThumbNailView: ImageView? = null
    var mIssueTitle: TextView? = null
    var mPurchaseButton: Button? = null
    var mDownloadButton: Button? = null
    var mReadNowButton: Button? = null
    var mPlayButton: Button? = null
    var mPreviewButton: Button? = null
    var mFavoriteButton: FavoriteStarView? = null
    var mNewBadgeView: View? = null
    var mCancelDownloadButton: Button? = null
    var mDownloadProgressBar: ProgressBar? = null
    var mDownloadTextView: TextView? = null
    var mTapToRead: View? = null
    /**
     * The product whose listener list currently holds this view. Replace it only through
     * setProduct so the old product stops calling back.
     */
    var mProduct: ProductInfo? = null
    /**
     * When true, onInterceptTouchEvent takes every touch for this row, so its buttons no longer
     * receive taps.
     */
    var isArchiveMode: Boolean = false
    var mExtractingTxt: TextView? = null
    var mExtractingProgress: TextView? = null
    var mExtractingView: LinearLayout? = null
    /**
     * Created only by showExtractionAnimation and set back to null by ProductStateTask in the
     * ready and error states. Both this and runnable must be null before a new loop can start.
     */
    var threadHandler: Handler? = null
    var runnable: Runnable? = null

    /**
     * Cancels and detaches the thumbnail pulse started by startIndeterminateAnimation. It does
     * nothing if the thumbnail is missing.
     */
    internal open fun cancelIndeterminateAnimation() {
        if (mThumbNailView == null) return
        val thumbAnim = mThumbNailView!!.animation
        if (thumbAnim != null) {
            thumbAnim.cancel()
        }
        mThumbNailView!!.animation = null
    }

    /**
     * Starts the pulse only if no animation is attached, so repeated progress callbacks with an
     * unknown total keep one running pulse instead of restarting it each time.
     */
    internal open fun startIndeterminateAnimation() {
        if (mThumbNailView == null) return
        if (mThumbNailView!!.animation == null) {
            // The alpha fades from 1.0 to 0.33 over TASK_INTERVAL (1000 ms), then reverses
            // forever, so one full pulse takes two seconds.
            val anim = AlphaAnimation(1.0f, 0.33f)
            anim.duration = TASK_INTERVAL.toLong()
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            mThumbNailView!!.startAnimation(anim)
        }
    }

    fun getProduct(): ProductInfo? = mProduct

    /**
     * Unregisters from the previous product before registering with the new one, so a recycled row
     * stops reacting to its old product. Passing null just detaches.
     */
    open fun setProduct(product: ProductInfo?) {
            if (this.mProduct != null) {
                this.mProduct!!.removeStateUpdateListener(this)
            }
            this.mProduct = product
            if (this.mProduct != null) {
                this.mProduct!!.addStateUpdateListener(this)
            }
        }

    /**
     * Passed to the fade-out that onDecompressProgress starts when decompression reaches its last
     * step.
     */
    inner class DownloadFadeOutListener : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {

            mDownloadProgressBar!!.visibility = View.GONE
            // Restores full opacity after the fade, so the bar is visible the next time a state
            // task sets it to VISIBLE.
            mDownloadProgressBar!!.alpha = 1f
            if (mThumbNailView != null) {
                mThumbNailView!!.setColorFilter(Color.TRANSPARENT)
            }
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    /**
     * Re-registers the listener that onDetachedFromWindow removed, and re-posts the extraction
     * loop if it was running, so the dot animation resumes after the row scrolls back into view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (this.mProduct != null) {
            this.mProduct!!.addStateUpdateListener(this)
        }
        if (threadHandler != null && runnable != null) {
            threadHandler!!.post(runnable!!)
        }
    }

    /**
     * Sets a new maximum on the progress bar, keeping the progress at the same relative position.
     */
    private fun rescaleProgress(progressBar: ProgressBar, newMax: Int) {
        val progressBarMax = progressBar.max
        val currentValue = progressBar.progress
        // Keeps the same fraction of the bar filled. For example, max 100 with progress 40
        // rescaled to 200 gives 40 / 100 × 200 = 80.
        val relativeValue = currentValue.toFloat() / progressBarMax * newMax.toFloat()
        progressBar.max = newMax
        progressBar.progress = relativeValue.toInt()
    }

    /**
     * current is a step counter out of outof. The first step (0) fills the primary bar, the last
     * step (current == outof) fades the bar out, and steps in between track current in the
     * secondary progress. If outof is 0, a call with current 0 takes the first branch.
     */
    override fun onDecompressProgress(current: Int, outof: Int) {
        if (current == 0) {
            runOnMainThread(object : Runnable {
                override fun run() {
                    rescaleProgress(mDownloadProgressBar!!, outof)
                    animateProgress(mDownloadProgressBar!!.max)
                }
            })
        } else if (current == outof) {
            runOnMainThread(object : Runnable {
                override fun run() {
                    AlvaVexAnimationUtils.animateFadeOut(mDownloadProgressBar!!, 500, DownloadFadeOutListener())
                }
            })
        } else {
            runOnMainThread(object : Runnable {
                override fun run() {
                    // Rescales only when the total changes, so steady updates move just the
                    // secondary progress and do not restart the fill animation.
                    if (mDownloadProgressBar!!.max != outof) {
                        rescaleProgress(mDownloadProgressBar!!, outof)
                        animateProgress(mDownloadProgressBar!!.max)
                    }
                    mDownloadProgressBar!!.secondaryProgress = current
                }
            })
        }
    }

    /**
     * Cancels any pending image load into the thumbnail, removes this view as a listener and stops
     * the extraction loop. The handler and runnable fields are kept so onAttachedToWindow can
     * resume the loop.
     */
    override fun onDetachedFromWindow() {
        if (mThumbNailView != null) {
            ImageLoader.getInstance().cancelDisplayTask(mThumbNailView!!)
        }

        if (this.mProduct != null) {
            this.mProduct!!.removeStateUpdateListener(this)
        }
        if (threadHandler != null && runnable != null) {
            threadHandler!!.removeCallbacks(runnable!!)
        }
        super.onDetachedFromWindow()
    }

    /**
     * The bar counts down. Its max is the total and its progress is the amount still remaining.
     * For example, current 25 of total 100 shows "25 %" with progress 75.
     */
    override fun onDownloadProgress(current: Long, total: Long, isReadyforExtraction: Boolean) {
        if (mDownloadProgressBar == null) return

        runOnMainThread(object : Runnable {
            override fun run() {
                // Clears indeterminate mode on the main thread before the update is applied.
                mDownloadProgressBar!!.setIndeterminate(false)
                // A non-positive total means the size is unknown, so the thumbnail pulses instead
                // of the bar and the text is left unchanged.
                if (total <= 0) {
                    startIndeterminateAnimation()
                    return
                }

                cancelIndeterminateAnimation()

                // For example, 450 of 1800 gives 450 / 1800 × 100 = 25.
                val progress = (current.toFloat() / total * 100.0f).toInt()
                mDownloadTextView!!.text = "" + progress + " %"
                // From 90 % on, with extraction allowed, the row switches to the extracting label
                // and dot animation and hides cancel and the percentage. The bar is still updated
                // below.
                if (isReadyforExtraction && progress >= 90) {
                    mCancelDownloadButton!!.visibility = View.GONE
                    mDownloadTextView!!.visibility = View.GONE
                    mExtractingTxt!!.visibility = View.VISIBLE
                    if (mExtractingView != null) {
                        mExtractingView!!.visibility = View.VISIBLE
                    }
                    mExtractingProgress!!.visibility = View.VISIBLE
                    showExtractionAnimation()
                }
                mDownloadProgressBar!!.max = total.toInt()

                // With no bytes yet, the bar starts full, meaning everything is still remaining.
                // The branch below then sets the same value, total − 0.
                if (current <= 0) {
                    mDownloadProgressBar!!.progress = total.toInt()
                }
                // The first update after a reset jumps straight to the value. Later ones animate
                // over 500 ms (TASK_INTERVAL / 2), so the bar never animates in from a stale
                // position.
                if (!mAnimateDownloadProgress) {
                    mDownloadProgressBar!!.progress = mDownloadProgressBar!!.max - current.toInt()
                    mAnimateDownloadProgress = true
                } else {
                    animateProgress(mDownloadProgressBar!!.max - current.toInt())
                }
            }
        })
    }


    /**
     * Shared between onDownloadProgress, which sets it to true after the first jump, and
     * setAnimateDownloadProgress, which lets callers force the next update to jump again.
     */
    var mAnimateDownloadProgress = false

    /**
     * Animates the bar's primary progress to the given value over half of TASK_INTERVAL.
     */
    private fun animateProgress(progress: Int) {
        AlvaVexAnimationUtils.createProgressAnimator(mDownloadProgressBar!!, progress, TASK_INTERVAL / 2).start()
    }

    /**
     * Binds every child field from the inflated layout. It is skipped in edit mode, so layout
     * previews do not run the lookups or the resource-based styling below.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode()) return

        mThumbNailView = ViewHolder.get(this, R.id.image)
        mPurchaseButton = ViewHolder.get(this, R.id.purchase_button)
        mDownloadButton = ViewHolder.get(this, R.id.download_button)
        mReadNowButton = ViewHolder.get(this, R.id.read_button)
        mPlayButton = ViewHolder.get(this, R.id.play_button)
        mPreviewButton = ViewHolder.get(this, R.id.preview_button)
        mCancelDownloadButton = ViewHolder.get(this, R.id.download_cancel_button)
        mFavoriteButton = ViewHolder.get(this, R.id.favorite_button)
        mNewBadgeView = ViewHolder.get(this, R.id.badge_frame)
        mDownloadProgressBar = ViewHolder.get(this, R.id.download_progress)
        mDownloadTextView = ViewHolder.get(this, R.id.download_textview)
        mIssueTitle = ViewHolder.get(this, R.id.product_title)
        mTapToRead = ViewHolder.get(this, R.id.tap_to_read)
        mExtractingTxt = ViewHolder.get(this, R.id.extract_txt)
        mExtractingView = ViewHolder.get(this, R.id.extracting_view)
        mExtractingProgress = ViewHolder.get(this, R.id.extract_progress_txt)

        //Color Purchase Button
        mPurchaseButton!!.isEnabled = false
        // The purchase button starts disabled and dimmed. It is enabled with a price only when
        // ProductStateTask later finds one. The drawable or flat colour depends on the
        // enable_material_design_ui flag.
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
        } else {
            mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.solid_grey_40))
        }
        mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color_dimmed))
    }

    /**
     * Runs the task inline when already on the main thread, so updates are applied in call order.
     * Otherwise it posts the task to this view's message queue.
     */
    fun runOnMainThread(r: Runnable) {
        val mainLooper = Looper.getMainLooper()
        if (mainLooper.getThread() == Thread.currentThread()) {
            r.run()
        } else {
            post(r)
        }
    }

    /**
     * Returning true hands every touch to this row's own onTouchEvent, so child buttons stop
     * receiving taps in archive mode.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return this.isArchiveMode
    }

    /**
     * Called through the ProductInfo listener, possibly off the main thread, so every task goes
     * through runOnMainThread. States not listed here change no buttons, but the favorite task
     * still runs.
     */
    override fun onProductInfoChanged() {
        if (mProduct == null) return

        val state = mProduct!!.state
        if (state == ProductInfo.STATE_DOWNLOADING) {
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_DOWNLOADING, this))
        } else if (state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_DOWNLOADING_READY_TO_READ, this))
        } else if (state == ProductInfo.STATE_READY) {
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_READY, this))
        } else if (state == ProductInfo.STATE_DOWNLOAD_FAILED || state == ProductInfo.STATE_READY_TO_DOWNLOAD) {
            // A failed download and a never-started one share the same layout, which offers the
            // download button.
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_DOWNLOAD_ERROR, this))
        } else if (state == ProductInfo.STATE_READY_TO_PURCHASE) {
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_READY_TO_PURCHASE, this))
        } else if (state == ProductInfo.STATE_DECOMPRESSING) {
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_DECOMPRESSING, this))
        }

        //All Product States
        if (mFavoriteButton != null) {
            // Runs after the state task for every state, and only when the layout has a favorite
            // button, to sync the star with the product.
            runOnMainThread(ProductStateTask(ProductStateTask.TASK_STATE_ALL_STATES, this))
        }

    }

    fun setAnimateDownloadProgress(animateProgress: Boolean) {
        mAnimateDownloadProgress = animateProgress
    }

    fun setArchiveMode() {
        this.isArchiveMode = true
    }

    /**
     * Starts the dot loop only when both handler and runnable are null. Every progress update from
     * 90 % on calls this, so later calls do nothing while a loop exists. The Handler binds to the
     * calling thread's looper, and both callers here run on the main thread.
     */
    fun showExtractionAnimation() {
        if (threadHandler == null && runnable == null) {
            threadHandler = Handler()
            runnable = object : Runnable {
                override fun run() {
                    // The next tick is posted before the text changes, giving one tick every 500
                    // ms until removeCallbacks stops it.
                    if (threadHandler != null) {
                        threadHandler!!.postDelayed(this, 500L)
                    }
                    if (mExtractingProgress != null) {
                        // The text steps through empty, dot_1, dot_2, dot_3, dot_4 and back to
                        // empty. Any other text is left unchanged, but the loop keeps ticking.
                        if (mExtractingProgress!!.text == "") {
                            mExtractingProgress!!.setText(R.string.dot_1)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_1)) {
                            mExtractingProgress!!.setText(R.string.dot_2)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_2)) {
                            mExtractingProgress!!.setText(R.string.dot_3)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_3)) {
                            mExtractingProgress!!.setText(R.string.dot_4)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_4)) {
                            mExtractingProgress!!.text = ""
                        }
                        mExtractingProgress!!.invalidate()
                    } else {
                        // Without the label there is nothing to animate, so the tick just posted
                        // above is removed, which ends the loop.
                        if (runnable != null && threadHandler != null) {
                            threadHandler!!.removeCallbacks(runnable!!)
                        }
                    }
                }
            }
            // The first tick runs immediately, so the label changes at once and the 500 ms
            // schedule starts from here.
            runnable!!.run()
        }

    }

    companion object {
        @JvmField
        val LOG_TAG: String = BaseProductItemView::class.java.simpleName
        /**
         * In milliseconds. It is the full length of one thumbnail pulse, and half of it is the
         * progress animation length.
         */
        val TASK_INTERVAL = 1000
        val ONE_MEGABYTE = 1024 * 1024
        /**
         * 10 × 1,048,576 = 10,485,760 bytes.
         */
        val TEN_MEGABYTES = ONE_MEGABYTE * 10
        val ONE_FLOATING_MEGABYTE = ONE_MEGABYTE.toFloat()

        /**
         * Null-tolerant visibility setter, so state tasks can treat layout views that may be
         * absent uniformly.
         */
        internal fun changeViewVisibility(view: View?, visibility: Int) {
            if (view != null) {
                view.visibility = visibility
            }
        }

        /**
         * True only when the fulfillment service and its app config both exist and preview_enabled
         * is set. In every other case it returns false.
         */
        internal fun showPreviewButton(): Boolean {
            val service = FulfillmentService.service
            val appConfig = service?.mAppConfig
            return if (appConfig != null && appConfig.preview_enabled) {
                true
            } else {
                false
            }
        }

        /**
         * True when the library offers at least one subscription product and none is active yet. A
         * missing service, missing library or null list gives false.
         */
        internal fun showSubscribeButton(): Boolean {
            val service = FulfillmentService.service
            val library = service?.mLibrary
            return if (library != null && library.available_subscription_products != null && !library.available_subscription_products!!.isEmpty() && library.activeSubscriptionProducts.isEmpty()) {
                true
            } else {
                false
            }
        }
    }
}
