/*
 * Stores the bound download service in the IssueManager and finishes its setup. It applies the app
 * config's progressive download flag, either now or later through AppConfigResultListener. It
 * makes sure a WhiteLabelDownloadNotifier is installed and re-syncs each product's download state,
 * while a disconnect only clears the reference.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder

class DownloadServiceConnection(val manager: IssueManager) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        manager.mDownloadService = service as DownloadBinder
        // If the app config was not received yet then postpone setting progressive download
        if (!manager.mFulfillmentBinder!!.service.isAppConfigReceived) {
            manager.mFulfillmentBinder!!.service
                    .addAppConfigRequestListener(AppConfigResultListener(this))
        } else {
            manager.mDownloadService!!.allowProgressiveDownload(manager.mFulfillmentBinder!!
                    .service.mAppConfig!!
                    .progressive_download)
        }

        // A notifier already set on the service is reused, and one is registered by class only
        // when none is set.
        manager.mNotifier = manager.mDownloadService!!.downloadNotifier as WhiteLabelDownloadNotifier?
        if (manager.mNotifier == null) {
            // setDownloadNotifier reports whether it took the class; on false, mNotifier stays
            // null.
            if (manager.mDownloadService!!.setDownloadNotifier(WhiteLabelDownloadNotifier::class.java)) {
                manager.mNotifier = manager.mDownloadService!!.downloadNotifier as WhiteLabelDownloadNotifier?
            }
        }

        // Each product's download state is fixed now that the service can be reached.
        for (productInfo in manager.productList) {
            manager.fixDownloadState(productInfo)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        manager.mDownloadService = null
    }
}
