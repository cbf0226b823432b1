/*
 * A file filter accepting folders that MIBDownloadService reports as downloaded issues, with every
 * preview and entitlement flag off and index 0.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService

import java.io.File
import java.io.FileFilter

class IssueDownloadedFilter : FileFilter {
    override fun accept(f: File): Boolean {
        return MIBDownloadService.isIssueDownloaded(f.absolutePath , false, false, false, 0)
    }

    companion object {
        val instance = IssueDownloadedFilter()
    }
}
