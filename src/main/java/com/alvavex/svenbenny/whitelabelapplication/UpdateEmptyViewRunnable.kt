/*
 * Posted to the UI thread by IssueProcessingTask. It shows the empty-list text and message when
 * the product list has no data and hides them otherwise, then asks a WhiteLabelActivity to show
 * any pending issue preview.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.view.View

class UpdateEmptyViewRunnable(val task: IssueProcessingTask) : Runnable {

    override fun run() {
        if (task.owner.manager.productList.data.isEmpty()) {
            task.owner.manager.mTextView?.visibility = View.VISIBLE
            task.owner.manager.setEmptyListMessageVisibility(true)
        } else {
            task.owner.manager.mTextView?.visibility = View.GONE
            task.owner.manager.setEmptyListMessageVisibility(false)
        }
        (task.owner.manager.mActivity as? WhiteLabelActivity)?.showPendingIssuePreview()
    }
}
