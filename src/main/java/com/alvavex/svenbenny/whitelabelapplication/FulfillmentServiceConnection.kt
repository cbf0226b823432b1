package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.alvavex.svenbenny.serviceplus.FulfillmentService

/**
 * Connection to the fulfillment service. Once bound, it loads the local products and
 * initializes the issue manager, waiting for the app config first if it has not arrived yet.
 */
class FulfillmentServiceConnection internal constructor(private val issueManager: IssueManager) : ServiceConnection {

    internal val manager: IssueManager
        get() = issueManager

    override fun onServiceConnected(name: ComponentName?, mService: IBinder) {

        // The binder is stored and the bound flag set before anything else, so code run from
        // init() or the config listener can already reach the service.
        issueManager.mFulfillmentBinder = mService as FulfillmentService.FulfillmentBinder
        issueManager.isFulfillmentServiceBound = true

        if (issueManager.localProducts != null) {
            // Local products are merged in before init() runs. The set ignores items that are
            // already present, so running this again does not duplicate them.
            issueManager.productList!!.addAll(issueManager.localProducts!!)
        }

        // init() needs the app config. When it has not arrived yet, the listener is given this
        // connection so it can finish the setup later.
        if (!issueManager.mFulfillmentBinder!!.service.isAppConfigReceived) {
            issueManager.mFulfillmentBinder!!.service.addAppConfigRequestListener(AppConfigInitListener(this))
        } else {
            issueManager.init()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        issueManager.mFulfillmentBinder = null
        issueManager.isFulfillmentServiceBound = false
    }
}
