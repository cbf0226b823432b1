/*
 * Runs on the manager's executor to turn backend issues into ProductInfo entries. Each entry is
 * marked entitled when the library says so and has its download state fixed. It is then put in the
 * product list, or disabled if the library lists it as deleted, and the purchasable entries go to
 * StoreManager for billing details. Afterwards the task refreshes the list filter, updates the
 * empty view on the UI thread, saves the issue directories and requests folders from the
 * fulfillment service.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.text.TextUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import java.util.ArrayList
import java.util.LinkedHashSet

class IssueProcessingTask(val owner: IssueRequestHandler,
                          val resultList: List<ServicePlusIssue>) : Runnable {

    override fun run() {
        // Nothing runs unless the fulfillment service is bound and a context exists; after that
        // check the binder is taken as non-null.
        if (owner.manager.isFulfillmentServiceBound && owner.manager.mContext != null) {
            val binder = owner.manager.mFulfillmentBinder!!
            val mLibrary = binder.service.mLibrary
            if (mLibrary == null) {
                LogUtils.w(IssueManager.LOG_TAG, "Library is null when receiving issues from backend")
                return
            }
            val deleted_issue_ids = mLibrary.deleted_issue_ids
            val entitlements = mLibrary.entitlements
            val issues = ArrayList<ProductInfo>(resultList.size)
            for (issue in resultList) {
                val productInfo = ProductInfo(owner.manager.mContext)
                productInfo.addInfo(issue)
                if (entitlements != null && entitlements.contains(productInfo.id)) {
                    productInfo.isEntitled = true
                }
                owner.manager.fixDownloadState(productInfo)
                if (deleted_issue_ids != null && deleted_issue_ids.contains(productInfo.id)) {
                    owner.manager.disableIssues(productInfo)
                } else {
                    owner.manager.productList.put(productInfo)
                }
                // Only issues with a product identifier go to billing; those without one that
                // aren't entitled are hidden from the grid.
                if (!TextUtils.isEmpty(productInfo.productIdentifier)) {
                    issues.add(productInfo)
                } else if (!productInfo.isEntitled) {
                    productInfo.displayInIssuesGridView = false
                }
            }
            StoreManager.getInstance()!!.getBillingDetails(issues,
                    BillingDetailsListener(this))
            owner.manager.productList.updateFilter()
            if (owner.manager.mActivity != null) {
                val activity = owner.manager.mActivity
                activity?.runOnUiThread(UpdateEmptyViewRunnable(this))
            }
            // LinkedHashSet drops duplicate directories while keeping the list's order.
            val issueIds = LinkedHashSet<String?>()
            for (productInfo in owner.manager.productList.data) {
                issueIds.add(productInfo.issueDirectory)
            }
            // Saved ids are replaced only when some exist, so an empty list keeps the old set.
            if (!issueIds.isEmpty()) {
                owner.manager.mLoginPreferences?.removeIssueIds()
                owner.manager.mLoginPreferences?.saveIssueIds(issueIds)
            }
            val fulfillmentBinder = owner.manager.mFulfillmentBinder!!
            val service = fulfillmentBinder.service
            service?.requestFolders(owner.manager.mRequestFolderListener)
        }
    }
}
