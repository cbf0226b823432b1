/*
 * Passes each received broadcast to the expansion downloader library, which starts
 * SingleIssueDownloadService only when it finds the download still required.
 */
package com.alvavex.svenbenny.whitelabelapplication.singleissue

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.alvavex.svenbenny.mibkit.utils.LogUtils

/**
 * The downloader schedules this receiver to restart an interrupted expansion-file download of
 * the single issue.
 */
class SingleIssueAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    SingleIssueDownloadService::class.java)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e(LOG_TAG, "Can't find our own package name", e)
        }
    }

    companion object {
        private val LOG_TAG = SingleIssueAlarmReceiver::class.java.simpleName
    }
}
