/*
 * Sets up the expansion-file downloader service for single issues with its alarm receiver, a
 * public key read from resources and a salt.
 */
package com.alvavex.svenbenny.whitelabelapplication.singleissue

import com.google.android.vending.expansion.downloader.impl.DownloaderService
import com.alvavex.svenbenny.whitelabelapplication.R

class SingleIssueDownloadService : DownloaderService() {

    companion object {
        // Placeholder salt; replace with the app's own 20 random bytes
        val SALT = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20)
    }

    override fun getAlarmReceiverClassName() = SingleIssueAlarmReceiver::class.java.name

    override fun getPublicKey() = resources.getString(R.string.brand_google_public_key)

    override fun getSALT() = SALT

}
