/*
 * Receives subscription results from the fulfillment service. On success it hands the list to a
 * SubscriptionProcessingTask on the manager's executor, and a failure is only logged.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

class SubscriptionRequestHandler(val manager: IssueManager) : Listeners.SubscriptionRequestListener {

    override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {
        manager.mExecutor.execute(SubscriptionProcessingTask(this, resultList))
    }

    override fun onRequestFail() {
        LogUtils.e(IssueManager.LOG_TAG, "Unable to get subscriptions.")
    }
}
