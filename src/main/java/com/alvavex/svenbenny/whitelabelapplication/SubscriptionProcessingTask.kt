/*
 * Runs on the manager's executor to turn backend subscriptions into ProductInfo entries once the
 * app config is known. Each entry gets a cover url from the config's subscription image template
 * and is hidden from the issues grid if it is already active. Unless the manager hides Google
 * subscriptions, the entries go into the product list and to StoreManager for billing details, and
 * the list filter is then refreshed.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import java.util.ArrayList

class SubscriptionProcessingTask(val owner: SubscriptionRequestHandler,
                                 val resultList: List<ServicePlusSubscription>) : Runnable {

    override fun run() {
        if (owner.manager.isFulfillmentServiceBound && owner.manager.mContext != null) {
            val binder = owner.manager.mFulfillmentBinder!!
            // Without the app config nothing is processed, since the cover template comes from it.
            if (binder.service.isAppConfigReceived) {
                val subscriptions = ArrayList<ProductInfo>(resultList.size)
                val mLibrary = owner.manager.mFulfillmentBinder!!.service.mLibrary
                if (mLibrary == null) {
                    LogUtils.w(IssueManager.LOG_TAG, "Library is null when receiving subscriptions from backend")
                    return
                }
                val activeSubs = mLibrary.activeSubscriptionProducts
                val subscription_image_url_template = owner.manager.mFulfillmentBinder!!.service.mAppConfig!!.subscription_image_url_template
                for (subscription in resultList) {
                    val productInfo = ProductInfo(owner.manager.mContext)
                    productInfo.addInfo(subscription)
                    productInfo
                        .coverUrl = (FulfillmentHelper.generateCoverImageUrl(subscription_image_url_template!!,
                                    productInfo.id,
                                    false))
                    // Active subscriptions stay in the product list but are kept off the issues
                    // grid.
                    if (activeSubs != null && activeSubs.contains(productInfo.id)) {
                        productInfo.displayInIssuesGridView = false
                    }
                    // When hideGoogleSubscriptions is true the built entries are dropped, so
                    // billing is requested for an empty list.
                    if (!owner.manager.hideGoogleSubscriptions()) {
                        owner.manager.productList.put(productInfo)
                        subscriptions.add(productInfo)
                    }
                }
                StoreManager.getInstance()!!.getBillingDetails(subscriptions, SubscriptionBillingListener(this))
                owner.manager.productList.updateFilter()
            }
        }
    }
}
