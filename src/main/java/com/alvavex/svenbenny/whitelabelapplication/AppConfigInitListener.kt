/*
 * Handles the fulfillment service's app config result once: it always unregisters itself, then
 * initializes the issue manager on a config or shows a long toast on null.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Toast
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

class AppConfigInitListener(val connection: FulfillmentServiceConnection) : Listeners.AppConfigRequestListener {

    override fun onResult(appConfig: AppConfig?) {
        // Unregistering first means a later config result can't reach this listener again.
        connection.manager.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
        if (appConfig != null) {
            connection.manager.init()
        } else {
            Toast.makeText(connection.manager.mContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
        }
    }
}
