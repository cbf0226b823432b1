/*
 * Walks the library folder given at construction on a background thread and treats each
 * subdirectory holding issue.xml as an issue. Inside that issue's verticals folder, it creates an
 * empty .downloaded file in every subdirectory. doInBackground drives this pass through
 * localIssueDirectories and createVerticalDownloadMarkers. A missing library folder or verticals
 * folder gives a null listing, so that folder is skipped without error.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.os.AsyncTask

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

/**
 * Handles required local storage migrations for progressive download.
 */
class ProgressiveMigrator(private val mLibraryPath: String) : AsyncTask<Void?, Void?, Void?>() {
    /**
     * Returns an array of local Issue directories in the given path.
     */
    private val localIssueDirectories: Array<File>?
        get() {
            var localFiles: Array<File>? = null
            val userLibraryFolder = File(mLibraryPath)
            if (userLibraryFolder.exists() && userLibraryFolder.isDirectory) {
                localFiles = userLibraryFolder.listFiles(IssueDirectoryFilter)
            }
            return localFiles
        }

    /**
     * Creates progressive download markers for an issue directory.
     */
    fun createVerticalDownloadMarkers(issueDirectory: File) {
        val verticalsDirectory = File(issueDirectory, "verticals")
        val verticals = verticalsDirectory.listFiles(VerticalDirectoryFilter)
        if (verticals != null) {
            for (vertical in verticals) {
                try {
                    // FileUtils.touch creates the marker or only updates the timestamp of an
                    // existing one, so a second run adds no new files; an IOException skips just
                    // this vertical and the loop goes on.
                    FileUtils.touch(File(vertical, ".downloaded"))
                } catch (e: IOException) {
                    // don't do anything
                }
            }
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        val issueDirectories = localIssueDirectories
        if (issueDirectories != null) {
            for (issues in issueDirectories) {
                createVerticalDownloadMarkers(issues)
            }
        }
        return null
    }
}
