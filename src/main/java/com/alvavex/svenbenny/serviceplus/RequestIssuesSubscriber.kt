/*
 * Gathers partitions into a list that the caller supplies and this subscriber mutates in place,
 * then reports it when the stream ends.
 */
package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

import rx.Subscriber

/**
 * Collects the mapped partitions of an issues request into `issues` and hands the whole list to
 * the listener once every partition has arrived. Any failed partition fails the request.
 */
@Deprecated("")
internal class RequestIssuesSubscriber(
    private val mListener: Listeners.IssueRequestListener,
    private val issues: ArrayList<ServicePlusIssue>
) : Subscriber<List<ServicePlusIssue>>() {

    override fun onNext(part: List<ServicePlusIssue>) {
        // Parts are appended in arrival order, so the final order follows the stream's emission
        // order.
        issues.addAll(part)
    }

    override fun onCompleted() {
        // The listener gets the same list object that was filled, not a copy.
        mListener.onRequestSuccess(issues)
    }

    override fun onError(e: Throwable) {
        // Parts already appended stay in issues, but the listener receives no list.
        mListener.onRequestFail()
    }
}
