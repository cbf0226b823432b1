/*
 * Accepts a file only when MIBDownloadService.isIssueDownloaded reports its absolute path as
 * downloaded, with all three flags false and index 0; INSTANCE is shared.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService

import java.io.File
import java.io.FileFilter

internal class IssueDownloadFilter private constructor() : FileFilter {

    override fun accept(pathname: File): Boolean {
        return MIBDownloadService.isIssueDownloaded(pathname.absolutePath, false, false, false, 0)
    }

    companion object {

        val INSTANCE = IssueDownloadFilter()
    }
}
