/*
 * Applies the view changes for one product state to a BaseProductItemView on the main thread.
 * BaseProductItemView.onProductInfoChanged builds one task per state change, plus an extra
 * favorite task, and runs each through runOnMainThread. Each state branch decides which buttons,
 * labels and progress widgets are visible, fills the percentage or price text, and for download
 * states posts a DownloadFeaturedContentEvent on the default EventBus. The ready and error
 * branches also stop the extraction dot loop and null its handler and runnable, which lets
 * showExtractionAnimation start a fresh loop later.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View
import androidx.core.content.ContextCompat
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.views.BaseProductItemView.Companion.changeViewVisibility
import com.alvavex.svenbenny.whitelabelapplication.views.BaseProductItemView.Companion.showPreviewButton
import de.greenrobot.event.EventBus

/**
 * kind is one of the TASK_STATE constants below. view is typed Any but is cast to
 * BaseProductItemView on run, so passing anything else fails with a ClassCastException.
 */
class ProductStateTask(val kind: Int, val view: Any) : Runnable {

    override fun run() {
        val self = view as BaseProductItemView
        // Any kind outside the seven constants falls through to the last branch and throws.
        when (kind) {
            TASK_STATE_DOWNLOADING -> {
                // during download
                changeViewVisibility(self.mPurchaseButton, View.GONE)
                changeViewVisibility(self.mDownloadButton, View.GONE)
                changeViewVisibility(self.mReadNowButton, View.GONE)
                changeViewVisibility(self.mPlayButton, View.GONE)
                changeViewVisibility(self.mPreviewButton, View.GONE)
                changeViewVisibility(self.mCancelDownloadButton, View.VISIBLE)
                changeViewVisibility(self.mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(self.mDownloadTextView, View.VISIBLE)
                changeViewVisibility(self.mExtractingTxt, View.GONE)
                changeViewVisibility(self.mExtractingView, View.GONE)
                changeViewVisibility(self.mExtractingProgress, View.GONE)
                if (self.mDownloadTextView != null) {

                    // downloadProgress is read as a pair of bytes done (first) and total (second).
                    // When it is null, the text keeps its previous value.
                    val progress = self.mProduct!!.downloadProgress

                    var progressPercent = 0

                    if (progress != null) {
                        if (progress.second > 0) {
                            // For example, 30 of 120 gives 30 / 120 × 100 = 25, shown as "25 %". A
                            // total of 0 or less leaves the percentage at 0.
                            progressPercent = (progress.first.toFloat() / progress.second * 100.0f).toInt()
                        }
                        self.mDownloadTextView!!.text = "" + progressPercent + " %"
                    }
                }
                changeViewVisibility(self.mTapToRead, View.GONE)

                // download = 1 is posted for both downloading states, and the READY branch posts 2
                // for the same product id.
                val downloadFeaturedContentEvent = DownloadFeaturedContentEvent()
                downloadFeaturedContentEvent.download = 1
                downloadFeaturedContentEvent.id = self.mProduct!!.id
                EventBus.getDefault().post(downloadFeaturedContentEvent)
            }
            TASK_STATE_DOWNLOADING_READY_TO_READ -> {
                // during download, the product can already be read
                changeViewVisibility(self.mDownloadTextView, View.VISIBLE)
                if (self.mDownloadTextView != null) {

                    val progress = self.mProduct!!.downloadProgress
                    var progressPercent = 0

                    if (progress != null) {
                        if (progress.second <= 0) {
                            progressPercent = 0
                        } else {
                            progressPercent = (progress.first.toFloat() / progress.second * 100.0f).toInt()
                        }
                        self.mDownloadTextView!!.text = "" + progressPercent + " %"
                    }
                }
                changeViewVisibility(self.mPurchaseButton, View.GONE)
                changeViewVisibility(self.mDownloadButton, View.GONE)
                changeViewVisibility(self.mReadNowButton, View.GONE)
                changeViewVisibility(self.mPlayButton, View.GONE)
                changeViewVisibility(self.mPreviewButton, View.GONE)
                changeViewVisibility(self.mCancelDownloadButton, View.VISIBLE)
                changeViewVisibility(self.mDownloadProgressBar, View.VISIBLE)
                // Unlike plain downloading, the tap-to-read hint is shown here, while cancel and
                // the progress bar stay visible.
                changeViewVisibility(self.mTapToRead, View.VISIBLE)
                changeViewVisibility(self.mExtractingTxt, View.GONE)
                changeViewVisibility(self.mExtractingView, View.GONE)
                changeViewVisibility(self.mExtractingProgress, View.GONE)
                val downloadFeaturedContentEvent = DownloadFeaturedContentEvent()
                downloadFeaturedContentEvent.download = 1
                downloadFeaturedContentEvent.id = self.mProduct!!.id
                EventBus.getDefault().post(downloadFeaturedContentEvent)
            }
            TASK_STATE_READY -> {
                // downloaded and ready to read
                changeViewVisibility(self.mDownloadTextView, View.GONE)
                changeViewVisibility(self.mPurchaseButton, View.GONE)
                changeViewVisibility(self.mDownloadButton, View.GONE)
                changeViewVisibility(self.mPreviewButton, View.GONE)
                changeViewVisibility(self.mCancelDownloadButton, View.GONE)
                changeViewVisibility(self.mDownloadProgressBar, View.GONE)
                // Video products always get only the play button, so the preview and purchase
                // logic below applies to other content types only.
                if (self.mProduct!!.contentType.equals("video")) {
                    changeViewVisibility(self.mPlayButton, View.VISIBLE)
                } else {
                    // The preview-plus-purchase layout needs preview enabled in the app config, an
                    // interactable preview, no entitlement and a preview index above 0. Otherwise
                    // only Read Now is shown.
                    if (showPreviewButton() && self.mProduct!!.interactablePreviewEnable && !self.mProduct!!.isEntitled && self.mProduct!!.verticalPreviewToIndex > 0) {
                        changeViewVisibility(self.mReadNowButton, View.GONE)
                        changeViewVisibility(self.mPurchaseButton, View.VISIBLE)
                        changeViewVisibility(self.mPreviewButton, View.VISIBLE)
                        val priceString = self.mProduct!!.price
                        if (priceString != null) {
                            self.mPurchaseButton!!.text = priceString
                            if (self.context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                                self.mPurchaseButton!!.background = ContextCompat.getDrawable(self.context, R.drawable.purchase_button_brand_color_round)
                            } else {
                                self.mPurchaseButton!!.setBackgroundColor(self.resources.getColor(R.color.brand_color))
                            }
                            self.mPurchaseButton!!.setTextColor(self.resources.getColor(R.color.brand_text_color))
                            self.mPurchaseButton!!.isEnabled = true
                        } else {
                            // Without a price, the purchase button keeps its disabled, dimmed
                            // look, matching how onFinishInflate first styles it.
                            self.mPurchaseButton!!.setText(R.string.store_buy_issue_button)
                            self.mPurchaseButton!!.isEnabled = false
                            if (self.context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                                self.mPurchaseButton!!.background = ContextCompat.getDrawable(self.context, R.drawable.purchase_button_brand_deafult_color_round)
                            } else {
                                self.mPurchaseButton!!.setBackgroundColor(self.resources.getColor(R.color.solid_grey_40))
                            }
                            self.mPurchaseButton!!.setTextColor(self.resources.getColor(R.color.brand_text_color_dimmed))
                        }
                    } else {
                        changeViewVisibility(self.mReadNowButton, View.VISIBLE)
                    }
                }
                changeViewVisibility(self.mTapToRead, View.GONE)
                changeViewVisibility(self.mExtractingTxt, View.GONE)
                changeViewVisibility(self.mExtractingView, View.GONE)
                changeViewVisibility(self.mExtractingProgress, View.GONE)

                // Stops any thumbnail pulse left over from an unknown-size download or from
                // decompression.
                self.cancelIndeterminateAnimation()

                // On Kindle devices running Lollipop, a pending archive request flagged in
                // CancelDownloadSingleton is sent once, then the flag is reset to 0 so later READY
                // updates do not send it again.
                if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                    if (CancelDownloadSingleton.getInstance().showArchiveButton == 1) {
                        val showArchiveEvent = ShowArchiveEvent(1)
                        EventBus.getDefault().post(showArchiveEvent)
                        CancelDownloadSingleton.getInstance().showArchiveButton = 0
                    }
                }

                // Resets the cancel label and the percentage text so the next download starts from
                // "0 %".
                self.mCancelDownloadButton!!.text = self.resources.getString(R.string.cancel_button_text)
                self.mDownloadTextView!!.text = "0 %"
                val downloadFeaturedContentEvent = DownloadFeaturedContentEvent()
                downloadFeaturedContentEvent.download = 2
                downloadFeaturedContentEvent.id = self.mProduct!!.id
                EventBus.getDefault().post(downloadFeaturedContentEvent)
                // Stops the dot loop. Nulling both fields is required, because
                // showExtractionAnimation only builds a new loop when both are null.
                if (self.runnable != null && self.threadHandler != null) {
                    self.threadHandler!!.removeCallbacks(self.runnable!!)
                }
                self.threadHandler = null
                self.runnable = null
            }
            TASK_STATE_DOWNLOAD_ERROR -> {
                // download failed or not yet started
                changeViewVisibility(self.mDownloadTextView, View.GONE)
                changeViewVisibility(self.mPurchaseButton, View.GONE)
                changeViewVisibility(self.mDownloadButton, View.GONE)
                changeViewVisibility(self.mCancelDownloadButton, View.GONE)
                changeViewVisibility(self.mDownloadProgressBar, View.GONE)
                changeViewVisibility(self.mReadNowButton, View.GONE)
                changeViewVisibility(self.mPlayButton, View.GONE)
                changeViewVisibility(self.mPreviewButton, View.GONE)
                changeViewVisibility(self.mExtractingTxt, View.GONE)
                changeViewVisibility(self.mExtractingView, View.GONE)
                changeViewVisibility(self.mExtractingProgress, View.GONE)
                // products of type 1 keep the download button's space but hide it
                if (self.mProduct!!.type != 1) {
                    // The label is set each time because the same button may have shown other text
                    // in an earlier state.
                    self.mDownloadButton!!.setText(R.string.store_download_issue_button)
                    changeViewVisibility(self.mDownloadButton, View.VISIBLE)

                } else {
                    changeViewVisibility(self.mDownloadButton, View.INVISIBLE)
                }
                changeViewVisibility(self.mTapToRead, View.GONE)
                // Leaves no pulse or dot loop running after a failed or not-yet-started download,
                // and clears the fields as the READY branch does.
                self.cancelIndeterminateAnimation()
                if (self.runnable != null && self.threadHandler != null) {
                    self.threadHandler!!.removeCallbacks(self.runnable!!)
                }
                self.threadHandler = null
                self.runnable = null
            }

            TASK_STATE_READY_TO_PURCHASE -> {
                // not yet purchased
                changeViewVisibility(self.mPurchaseButton, View.GONE)
                changeViewVisibility(self.mDownloadTextView, View.GONE)
                changeViewVisibility(self.mDownloadButton, View.GONE)
                changeViewVisibility(self.mReadNowButton, View.GONE)
                changeViewVisibility(self.mPlayButton, View.GONE)
                changeViewVisibility(self.mPreviewButton, View.GONE)
                changeViewVisibility(self.mCancelDownloadButton, View.GONE)
                changeViewVisibility(self.mDownloadProgressBar, View.GONE)
                changeViewVisibility(self.mExtractingTxt, View.GONE)
                changeViewVisibility(self.mExtractingView, View.GONE)
                changeViewVisibility(self.mExtractingProgress, View.GONE)
                // Without this reset, a row that returns to the purchase state could show the bar
                // values from an earlier download once the bar is shown again.
                if (self.mDownloadProgressBar != null) {
                    // reset the progress bar
                    self.mDownloadProgressBar!!.progress = 0
                    self.mDownloadProgressBar!!.secondaryProgress = 0
                }

                // Both branches show the purchase button. Only the preview button depends on the
                // same four conditions used in the READY branch.
                if (BaseProductItemView.showPreviewButton() && self.mProduct!!.interactablePreviewEnable && !self.mProduct!!.isEntitled && self.mProduct!!.verticalPreviewToIndex > 0) {
                    changeViewVisibility(self.mPreviewButton, View.VISIBLE)
                    changeViewVisibility(self.mPurchaseButton, View.VISIBLE)
                } else {
                    changeViewVisibility(self.mPurchaseButton, View.VISIBLE)
                }
                // A price enables the button in brand colours. A null price disables it with the
                // generic buy text and dimmed styling.
                val priceString = self.mProduct!!.price
                if (priceString != null) {
                    self.mPurchaseButton!!.text = priceString
                    if (self.context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                        self.mPurchaseButton!!.background = ContextCompat.getDrawable(self.context, R.drawable.purchase_button_brand_color_round)
                    } else {
                        self.mPurchaseButton!!.setBackgroundColor(self.resources.getColor(R.color.brand_color))
                    }
                    self.mPurchaseButton!!.setTextColor(self.resources.getColor(R.color.brand_text_color))
                    self.mPurchaseButton!!.isEnabled = true
                } else {
                    self.mPurchaseButton!!.setText(R.string.store_buy_issue_button)
                    self.mPurchaseButton!!.isEnabled = false
                    if (self.context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                        self.mPurchaseButton!!.background = ContextCompat.getDrawable(self.context, R.drawable.purchase_button_brand_deafult_color_round)
                    } else {
                        self.mPurchaseButton!!.setBackgroundColor(self.resources.getColor(R.color.solid_grey_40))
                    }
                    self.mPurchaseButton!!.setTextColor(self.resources.getColor(R.color.brand_text_color_dimmed))
                }
                changeViewVisibility(self.mTapToRead, View.GONE)
            }
            // The bar stays visible but zeroed, with the thumbnail pulse and the dot loop
            // signalling work of unknown length.
            TASK_STATE_DECOMPRESSING -> {
                changeViewVisibility(self.mDownloadTextView, View.GONE)
                changeViewVisibility(self.mDownloadButton, View.GONE)
                changeViewVisibility(self.mReadNowButton, View.GONE)
                changeViewVisibility(self.mPlayButton, View.GONE)
                changeViewVisibility(self.mPreviewButton, View.GONE)
                changeViewVisibility(self.mCancelDownloadButton, View.GONE)
                changeViewVisibility(self.mPurchaseButton, View.GONE)
                changeViewVisibility(self.mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(self.mTapToRead, View.GONE)
                changeViewVisibility(self.mExtractingTxt, View.VISIBLE)
                changeViewVisibility(self.mExtractingView, View.VISIBLE)
                changeViewVisibility(self.mExtractingProgress, View.VISIBLE)
                // Starts the dot loop unless one already exists, for example one started by
                // onDownloadProgress at 90 %.
                self.showExtractionAnimation()
                if (self.mDownloadProgressBar != null) {

                    self.mDownloadProgressBar!!.progress = 0
                    self.mDownloadProgressBar!!.secondaryProgress = 0
                    self.startIndeterminateAnimation()
                }
            }

            TASK_STATE_ALL_STATES -> {
                // sync the favorite state without triggering the listener
                self.mFavoriteButton!!.setOnCheckedChangeListener(null)
                // isFavorite is dereferenced with !!, so the product must have a non-null favorite
                // value when this task runs.
                self.mFavoriteButton!!.isChecked = self.mProduct!!.isFavorite!!
                // The listener is built with the view's context cast to AlvaVexActivity, so the
                // row must sit inside one.
                self.mFavoriteButton!!.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(self.mProduct!!, ViewHolder.get(self, R.id.badge_frame), self.context as AlvaVexActivity))

                // favorite button is shown only for products of type 0
                if (self.mProduct!!.type == 0) {
                    self.mFavoriteButton!!.visibility = View.VISIBLE
                } else {
                    self.mFavoriteButton!!.visibility = View.GONE
                }
            }
            else -> throw NullPointerException()
        }
    }

    companion object {
        /**
         * These values are the kind codes that onProductInfoChanged passes in, one per branch of
         * run.
         */
        const val TASK_STATE_DOWNLOADING = 0
        const val TASK_STATE_DOWNLOADING_READY_TO_READ = 1
        const val TASK_STATE_READY = 2
        const val TASK_STATE_DOWNLOAD_ERROR = 3
        const val TASK_STATE_READY_TO_PURCHASE = 4
        const val TASK_STATE_DECOMPRESSING = 5
        const val TASK_STATE_ALL_STATES = 6
    }
}
