/*
 * A card view for one featured ProductInfo: it shows a pager of previews, the title, the
 * description, a subscribe button and download or extract status, and it turns taps into a preview
 * or into opening the content. Click listeners are wired from both onFinishInflate and setProduct,
 * whichever runs once a product is present. onProductInfoChanged rebuilds the pager adapter, the
 * texts and the visibility of each status group on the main thread. onDownloadProgress and the
 * DownloadFeaturedContentEvent handler update the download controls. mOnClickListener is shared by
 * the whole view and by every page of the pager adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.SharedPreferences
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedContentAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent

import de.greenrobot.event.EventBus

class FeaturedContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseProductItemView(context, attrs, defStyle), ProductInfo.ProductInfoChangedListener {
    /**
     * These fields belong to the class, not to an instance, so every FeaturedContentView shares
     * the same preferences handle and editor, and each content click reassigns both.
     */
    companion object {
        // Name of the shared preferences file
        @JvmField
        val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"

        // Key of the saved search data
        @JvmField
        val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"

        @JvmField
        var mSharedPreferences: SharedPreferences? = null
        @JvmField
        var mEditor: SharedPreferences.Editor? = null
    }

    private var mFeaturedContentViewPager: FeaturedContentViewPager? = null
    private var mSubscribeButton: Button? = null
    /**
     * Used both as the view's own click listener and as the adapter's page listener, so a tap on
     * the card and a tap on a preview page behave the same.
     */
    private val mOnClickListener: OnClickListener = object : OnClickListener {
        override fun onClick(v: View) {
            if (mProduct != null) {
                // Any state other than READY or DOWNLOADING_READY_TO_READ, for example
                // DOWNLOADING, posts a preview event limited to this one product instead of
                // opening anything.
                if (mProduct?.state != ProductInfo.STATE_READY && mProduct?.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    val event = IssuePreviewEvent()
                    event.mProduct = mProduct
                    event.mOnlyThisProduct = true
                    EventBus.getDefault().post(event)
                } else {
                    mProduct?.let {

                        // The content type is tested in order zip/html, pdf, grid with
                        // case-sensitive equals. Any other type, such as video or null, falls
                        // through to the preview gate and then to openIssue.
                        if(it.contentType != null && (it.contentType.equals("zip") || it.contentType.equals("html"))){
                            ItemViewHelper.openHTMLContent(mProduct!!)
                        }else
                        if(it.contentType != null && it.contentType.equals("pdf")){
                            ItemViewHelper.openPDFContent(mProduct!!)
                        }else if(it.contentType != null && it.contentType.equals("grid")){
                            ItemViewHelper.openGridContent(mProduct!!)
                        }else
                        if(showPreviewButton() && it.interactablePreviewEnable && !it.isEntitled && mProduct?.verticalPreviewToIndex!! > 0){
                            if(mProduct?.state == ProductInfo.STATE_READY){
                                val event = IssuePreviewEvent()
                                event.mProduct = mProduct
                                event.mOnlyThisProduct = true
                                EventBus.getDefault().post(event)
                            }else{
                                if(mProduct?.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ){
                                    ItemViewHelper.openIssue(mProduct!!)
                                }
                            }
                        }else {
                            ItemViewHelper.openIssue(mProduct!!)
                        }
                    }
                    // Opening content clears any saved search
                    mSharedPreferences =  v.getContext().getSharedPreferences("search_file", Context.MODE_PRIVATE)
                    mEditor = mSharedPreferences!!.edit()

                    // The editor only writes when the key is present, so a click with no saved
                    // search commits nothing.
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        // commit writes synchronously on the click's thread before the state below
                        // is recorded.
                        mEditor!!.commit()
                    }
                    // The helper is initialised with this view's context before the read value of
                    // 1 is saved.
                    ClickableAreaTriggerActionState.init(v.context)
                    ClickableAreaTriggerActionState.saveReadValue(1)
                }
            }
        }
    }



    /**
     * In edit mode the method returns before the layout lookups, the casts and the EventBus
     * registration. Listeners are wired here only if a product was set before inflation finished,
     * and otherwise setProduct wires them.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode) return

        mSubscribeButton = findViewById<View>(R.id.subscribe_button) as Button
        if (mProduct != null) setClickListeners()

        mFeaturedContentViewPager = findViewById<View>(R.id.featured_content_previews) as FeaturedContentViewPager
        // Two pages on each side of the current preview are kept alive, so swiping between nearby
        // previews does not rebuild them.
        mFeaturedContentViewPager!!.offscreenPageLimit = 2

        // Registration happens once inflation is complete, so download events for this product are
        // received from then on.
        startEvent()
    }

    /**
     * Every button gets a new ItemViewHelper listener bound to the current mProduct, so calling
     * this again after a product change replaces all of them. Callers check that mProduct is
     * non-null first, which the !! uses depend on.
     */
    private fun setClickListeners() {
        setOnClickListener(mOnClickListener)

        if (mDownloadButton != null) mDownloadButton?.setOnClickListener(
            ItemViewHelper.DownloadClickListener(
                mProduct!!,
                mNewBadgeView,
                null
            )
        )
        if (mCancelDownloadButton != null) mCancelDownloadButton?.setOnClickListener(
            ItemViewHelper.CancelDownloadClickListener(
                mProduct!!,
                mNewBadgeView,
                null
            )
        )
        if (mPurchaseButton != null) mPurchaseButton?.setOnClickListener(
            ItemViewHelper.PurchaseClickListener(
                mProduct!!,
                mNewBadgeView,
                null
            )
        )
        if (mReadNowButton != null) {
            // The read button chooses its listener by content type: html, pdf, video, grid, or the
            // generic reader. Unlike the card click, zip gets the generic ReadClickListener here.
            if (mProduct?.contentType != null && mProduct?.contentType.equals("html")) mReadNowButton?.setOnClickListener(
                ItemViewHelper.ReadZipClickListener(
                    mProduct!!,
                    mNewBadgeView,
                    null
                )
            ) else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf")) mReadNowButton?.setOnClickListener(
                ItemViewHelper.ReadPDFClickListener(
                    mProduct!!,
                    mNewBadgeView,
                    null
                )
            ) else if (mProduct?.contentType != null && mProduct?.contentType.equals("video")) mReadNowButton?.setOnClickListener(
                ItemViewHelper.PlayVideoClickListener(
                    mProduct!!,
                    mNewBadgeView,
                    null
                )
            ) else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid")) mReadNowButton?.setOnClickListener(
                ItemViewHelper.ReadGridClickListener(
                    mProduct!!,
                    mNewBadgeView,
                    null
                )
            ) else mReadNowButton?.setOnClickListener(
                ItemViewHelper.ReadClickListener(
                    mProduct!!,
                    mNewBadgeView,
                    null
                )
            )
        }
    }

    /**
     * The base class stores the product first, and then the buttons are rebound to the new
     * product.
     */
    override fun setProduct(p: ProductInfo?) {
        super.setProduct(p)
        if (mProduct != null) setClickListeners()
    }



    override fun onDownloadProgress(
        currentBytes: Long,
        totalBytes: Long,
        isExtracting: Boolean
    ) {
        // The progress update is posted through runOnMainThread, so it is always applied on the
        // main thread.
        runOnMainThread(Runnable {
            mDownloadTextView?.visibility = View.VISIBLE
            // The percentage is the byte ratio times 100, truncated by toInt. For example, 512 of
            // 2048 bytes gives 25.0 and shows "25 %", and 2047 of 2048 shows "99 %".
            val bytes = currentBytes.toFloat() / totalBytes.toFloat() * 100f
            val progress = bytes.toInt()
            mDownloadTextView?.text = progress.toString() + " %"
        })

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * EventBus of this package finds handlers by their method name, so onEventMainThread below is
     * called for posted events once the view is registered.
     */
    fun startEvent() {
        EventBus.getDefault().register(this)
    }

    /**
     * Unregistering removes this view from the default bus, after which it gets no more
     * DownloadFeaturedContentEvent callbacks.
     */
    fun endEvent() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events whose id differs from this product's id are ignored, so every card can listen on the
     * same bus.
     */
    fun onEventMainThread(event: DownloadFeaturedContentEvent) {
        // For a download value of 1, the download button is swapped for the cancel group and the
        // percentage is reset to "0 %".
        if (event.download == 1) {
            if (mProduct != null) {
                if (mProduct!!.id.equals(event.id)) {
                    mDownloadButton?.visibility = View.GONE
                    findViewById<View>(R.id.download_cancel_group).visibility =
                        View.VISIBLE
                    mCancelDownloadButton?.visibility = View.VISIBLE
                    mDownloadTextView?.visibility = VISIBLE
                    mDownloadTextView?.text = "0 %"
                }
            }
        } else if (event.download == 2) {

            if (mProduct != null) {
                if (mProduct!!.id.equals(event.id)) {
                    findViewById<View>(R.id.download_cancel_group).visibility =
                        View.GONE
                    mCancelDownloadButton?.visibility = View.GONE
                    mCancelDownloadButton?.text =
                        resources.getString(R.string.cancel_button_text)
                    mDownloadTextView?.visibility = View.GONE
                    mDownloadTextView?.text = "0 %"

                    if(showPreviewButton() && mProduct!!.interactablePreviewEnable && !mProduct!!.isEntitled && mProduct?.verticalPreviewToIndex!! > 0){
                        mReadNowButton?.visibility = View.GONE
                    }else {
                        mReadNowButton?.visibility = View.VISIBLE
                    }
                }
            }

        }

    }

    /**
     * The method returns early when there is no product, and all view work is posted to the main
     * thread.
     */
    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        if (mProduct == null) return
        runOnMainThread(Runnable {
            // An existing FeaturedContentAdapter is reused and only given new product info. The
            // shared click listener is attached only when a new adapter is created, and the
            // adapter is then assigned back to the pager.
            mFeaturedContentViewPager!!.let {
                var mFeatureContentAdapter =
                    it.adapter as? FeaturedContentAdapter
                if (mFeatureContentAdapter == null) {
                    mFeatureContentAdapter =
                        FeaturedContentAdapter()
                    mFeatureContentAdapter.setClickListener(mOnClickListener)
                }
                mFeatureContentAdapter.setProductInfo(mProduct!!)
                mFeaturedContentViewPager!!.adapter = mFeatureContentAdapter
            }
            val product_title =findViewById<TextView>(R.id.product_title)
            product_title.text = mProduct!!.title

            // The description is looked up as a plain View and only filled when it is a TextView,
            // so layouts with something else there skip this step.
            val product_descr = findViewById<View>(R.id.product_description)
            if (product_descr is TextView) {

                product_descr.text = mProduct!!.description
                product_descr.movementMethod = ScrollingMovementMethod()
                // To make the scroll works fine when the descripion is too large....
                product_descr.setOnTouchListener { v, event ->
                    Log.i("MotionEvent", event.action.toString())
                    if (event.action == MotionEvent.ACTION_UP && event.x.toDouble() == 0.0) v.scrollX = 0
                    false
                }
            }

            // The subscribe button may be absent from the layout. When it is present, it is shown
            // and bound only if showSubscribeButton allows it.
            if (mSubscribeButton != null) {
                if (showSubscribeButton()) {
                    mSubscribeButton!!.visibility = View.VISIBLE
                    mSubscribeButton!!.setOnClickListener(
                        ItemViewHelper.SubscribeClickListener(
                            mProduct!!,
                            mNewBadgeView,
                            null
                        )
                    )
                } else {
                    mSubscribeButton!!.visibility = View.GONE
                }
            }

            // There are three display states: either downloading state shows the cancel group and
            // percentage, DECOMPRESSING shows the extract group and its progress, and every other
            // state hides both groups.
            if (mProduct!!.state == ProductInfo.STATE_DOWNLOADING || mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                findViewById<View>(R.id.extract_group).visibility = View.GONE
                mExtractingTxt?.visibility = View.GONE
                mExtractingProgress?.visibility = View.GONE
                findViewById<View>(R.id.download_cancel_group).visibility = View.VISIBLE
                mCancelDownloadButton?.visibility = View.VISIBLE
                mDownloadTextView?.visibility = VISIBLE
            } else if (mProduct!!.state == ProductInfo.STATE_DECOMPRESSING) {
                findViewById<View>(R.id.download_cancel_group).visibility = View.GONE
                mCancelDownloadButton?.visibility = View.GONE
                mDownloadTextView?.visibility = View.GONE
                findViewById<View>(R.id.extract_group).visibility = View.VISIBLE
                mExtractingTxt?.visibility = View.VISIBLE
                mExtractingProgress?.visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.extract_group).visibility = View.GONE
                findViewById<View>(R.id.download_cancel_group).visibility = View.GONE
                mCancelDownloadButton?.visibility = View.GONE
                mDownloadTextView?.visibility = View.GONE
                mExtractingTxt?.visibility = View.GONE
                mExtractingProgress?.visibility = View.GONE
            }

        })
    }

}
