/*
 * Handles the result of posting subscription data for one billing product. On success the
 * SubscriptionDetails entry for its sku is removed and a debug line is logged; a failure does
 * nothing, so the data stays stored.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.fulfillmentkit.util.SubscriptionDetails
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners

class PostSubscriptionDataCallback(val bp: BillingProduct) : Listeners.PostSubscriptionDataListener {

    override fun onSuccess() {
        SubscriptionDetails.removeData(bp.sku)
        LogUtils.d(IssueManager.LOG_TAG, "Data posted successfully")
    }

    override fun onFail() {
    }
}
