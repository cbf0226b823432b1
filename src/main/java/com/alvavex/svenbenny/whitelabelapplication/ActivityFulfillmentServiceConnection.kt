/*
 * Binds the activity to the fulfillment service and wires the two together on connect. It stores
 * the binder and bound flag on the activity, then registers a store-library listener and an
 * app-config listener. A config the service already holds is fed straight to that listener, so the
 * activity gets it either way.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.alvavex.svenbenny.serviceplus.FulfillmentService

/**
 * WhiteLabelActivity's own connection to the fulfillment service. Once bound it hands the binder
 * to the activity, registers the store-library refresh listener and passes the app config to the
 * activity, now or when it arrives.
 */
class ActivityFulfillmentServiceConnection(val activity: WhiteLabelActivity) : ServiceConnection {

    /**
     * The config listener of the current binding; null before the first connect and after a
     * disconnect.
     */
    private var mConfigListener: ActivityAppConfigResultListener? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // The cast throws ClassCastException for any other binder type, so this connection only
        // fits FulfillmentService.
        val binder = service as FulfillmentService.FulfillmentBinder
        activity.mFulfillmentBinder = binder
        activity.isFulfillmentServiceBound = true

        binder.service.addUIListener(StoreLibraryUpdateListener(this))

        val listener = ActivityAppConfigResultListener(this)
        mConfigListener = listener
        binder.service.addAppConfigRequestListener(listener)
        // A config that arrived before this binding is handed over at once.
        if (binder.service.isAppConfigReceived) {
            listener.onResult(binder.service.mAppConfig)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only this reference is dropped; the binder and isFulfillmentServiceBound on the activity
        // keep their values.
        mConfigListener = null
    }
}
