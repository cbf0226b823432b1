/*
 * Accepts only existing directories that directly contain a file named issue.xml, which picks
 * issue folders out of a library listing.
 */
package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

internal object IssueDirectoryFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        var accepts = false
        if (pathname.exists() && pathname.isDirectory) {
            val issueFilePath = pathname.path + File.separator + "issue.xml"
            val issueFile = File(issueFilePath)
            accepts = issueFile.exists()
        }
        return accepts
    }
}
