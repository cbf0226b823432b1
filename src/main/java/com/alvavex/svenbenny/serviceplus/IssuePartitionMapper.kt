/*
 * Converts each fulfillment Issue in one partition into a ServicePlusIssue through
 * FulfillmentHelper.map with the service's Gson, keeping the order in which the collection
 * iterates. It logs the partition size only for the partition flagged as first. The output has the
 * same List<ServicePlusIssue> shape that RequestIssuesSubscriber accumulates.
 */
package com.alvavex.svenbenny.serviceplus

import android.util.Log

import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

import java.util.ArrayList

import rx.functions.Func1

/**
 * Maps one partition of an issues request (GET issues/{ids}) to the deprecated ServicePlusIssue
 * model, in the order the backend sent them. `first` is 1 for the first partition of a request
 * and 0 for the ones concatenated after it.
 */
@Deprecated("")
internal class IssuePartitionMapper(private val first: Int, private val mService: FulfillmentService) :
    Func1<Collection<Issue>, List<ServicePlusIssue>> {

    override fun call(issues: Collection<Issue>): List<ServicePlusIssue> {
        // The list is presized to the input size, so it never grows; an empty partition yields an
        // empty list.
        val issueList = ArrayList<ServicePlusIssue>(issues.size)
        for (issue in issues) {
            // mGson is force-unwrapped, so the service must have its Gson set before any partition
            // is mapped.
            issueList.add(FulfillmentHelper.map(ServicePlusIssue::class.java, issue, mService.mGson!!))
        }
        // Any value other than 1, including 0, logs nothing.
        if (first == 1) {
            Log.d(LOG_TAG, "first issue partition: " + issueList.size + " issues")
        }
        return issueList
    }

    companion object {
        private const val LOG_TAG = "IssuePartitionMapper"
    }
}
