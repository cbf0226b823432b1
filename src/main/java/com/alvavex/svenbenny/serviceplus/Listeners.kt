/*
 * Groups the callback interfaces through which request code reports results back. The outer class
 * holds no state and only namespaces them. Listeners with a single method pass a nullable result,
 * so callers must handle null. The paired listeners split outcomes into a success call that
 * carries the data and a separate failure call that carries nothing.
 */
package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

@Deprecated("")
class Listeners {

    // Callback interfaces

    @Deprecated("")
    interface RequestLibraryListener {
        fun onResult(library: Library?)
    }

    @Deprecated("")
    interface AppConfigRequestListener {
        fun onResult(appConfig: AppConfig?)
    }

    @Deprecated("")
    interface CheckAccessRequestListener {
        fun onResult(checkAccess: CheckAccess?)
    }

    @Deprecated("")
    interface FoldersRequestListener {
        fun onResult(folders: Folders?)
    }

    /**
     * Success hands over the list of parsed issues, while failure carries no detail, so a caller
     * cannot tell why the request failed.
     */
    @Deprecated("")
    interface IssueRequestListener {
        fun onRequestSuccess(resultList: List<ServicePlusIssue>)
        fun onRequestFail()
    }

    @Deprecated("")
    interface SubscriptionRequestListener {
        fun onRequestSuccess(resultList: List<ServicePlusSubscription>)
        fun onRequestFail()
    }

    /**
     * Unlike its neighbours this interface is not deprecated, and update takes no data, so the
     * implementer must read the current state itself.
     */
    interface UpdateUI {
        fun update()
    }

    @Deprecated("")
    interface VerifyGooglePurchaseListener {
        fun onRequestSuccess(verified: Boolean)
        fun onRequestFail()
    }

    /**
     * Success passes an integer response code rather than a boolean, so callers must interpret the
     * code themselves.
     */
    @Deprecated("")
    interface AmazonPurchaseIssueListener {
        fun onRequestSuccess(responseCode: Int)
        fun onRequestFail()
    }

    @Deprecated("")
    interface AmazonUpdateListener {
        fun onRequestSuccess(responseCode: Int)
        fun onRequestFail()
    }

    @Deprecated("")
    interface RegisterGCMIdListener {
        fun onSuccess()
        fun onFail()
    }

    @Deprecated("")
    interface PostDownloadCompleteListener {
        fun onSuccess()
        fun onFail()
    }

    @Deprecated("")
    interface PostUserSocialLoginDataListener {
        fun onSuccess()
        fun onFail()
    }

    @Deprecated("")
    interface PostSubscriptionDataListener {
        fun onSuccess()
        fun onFail()
    }
}
