/*
 * Receives issue list results from the fulfillment service. On success it hands the list to an
 * IssueProcessingTask on the manager's executor, and a failure is only logged.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

class IssueRequestHandler(val manager: IssueManager) : Listeners.IssueRequestListener {

    override fun onRequestSuccess(resultList: List<ServicePlusIssue>) {
        manager.mExecutor.execute(IssueProcessingTask(this, resultList))
    }

    override fun onRequestFail() {
        LogUtils.e(IssueManager.LOG_TAG, "Unable to get issues.")
    }
}
