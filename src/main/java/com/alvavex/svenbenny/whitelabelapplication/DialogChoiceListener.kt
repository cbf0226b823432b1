/*
 * Turns a choice code fixed at construction into the action for a download dialog button on a
 * SingleIssueActivity. The actions are resuming the expansion download over cellular, opening
 * Wi-Fi settings, or deleting the expansion file and going to the home screen after a failed
 * download.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.google.android.vending.expansion.downloader.IDownloaderService
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueHelper
import java.io.File
import org.apache.commons.io.FileUtils

internal class DialogChoiceListener
/**
 * @param choice, an action that should happen when onClick is invoked
 * options: DOWNLOAD 0, WIFI_SETTING 1, FAILED_DOWNLOAD 2
 */
(private val choice: Int, private val activity: SingleIssueActivity) : DialogInterface.OnClickListener {

    // Branches on the stored choice, not on the clicked button id, so any value other than 0, 1 or
    // 2 does nothing.
    override fun onClick(dialog: DialogInterface, id: Int) {

        when (choice) {
            DOWNLOAD -> {
                // Both calls need mRemoteService to be set by onServiceConnected first. The
                // cellular flag is set before the continue request, so the resumed download may
                // use mobile data.
                activity.mRemoteService!!.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR)
                activity.mRemoteService!!.requestContinueDownload()
            }
            WIFI_SETTING -> {
                dialog.dismiss()
                val goToSettings = Intent(Settings.ACTION_WIFI_SETTINGS)
                goToSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(goToSettings)
            }
            FAILED_DOWNLOAD -> {
                // Releases the lock that the activity set when the download started, before the
                // app is left.
                activity.unlockOrientation()
                // Remove the expansion file since the download failed
                val expansionFile = SingleIssueHelper
                        .getExpansionFilePath(activity.applicationContext)
                if(expansionFile != null) {
                    FileUtils.deleteQuietly(File(expansionFile))
                }
                val mintentHome = Intent(Intent.ACTION_MAIN)
                mintentHome.addCategory(Intent.CATEGORY_HOME)
                mintentHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(mintentHome)
            }
        }
    }

    companion object {

        val DOWNLOAD = 0
        val WIFI_SETTING = 1
        val FAILED_DOWNLOAD = 2
    }
}
