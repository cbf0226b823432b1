/*
 * Finishes the download connection's setup once the app config arrives. It unregisters itself,
 * then passes the config's progressive download flag to the bound download service, or shows a
 * toast when the config is null.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Toast
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

class AppConfigResultListener(val connection: DownloadServiceConnection) : Listeners.AppConfigRequestListener {

    override fun onResult(appConfig: AppConfig?) {
        connection.manager.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
        if (appConfig != null) {
            connection.manager.mDownloadService!!.allowProgressiveDownload(appConfig.progressive_download)
        } else {
            Toast.makeText(connection.manager.mContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
        }
    }
}
