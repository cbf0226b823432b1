/*
 * Accepts a file when MIBDownloadService reports it as a downloaded issue, passing false and 0 for
 * the preview and entitlement arguments.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService

import java.io.File
import java.io.FileFilter

object DownloadedIssueFilter : FileFilter {

    override fun accept(file: File): Boolean {
        return MIBDownloadService.isIssueDownloaded(file.absolutePath, false, false, false, 0)
    }
}
