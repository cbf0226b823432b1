/*
 * Accepts a path only when it is an existing directory holding at least one of five issue markers:
 * issue.xml, index.html, a child named 0, grid.json or data. INSTANCE is a shared filter with no
 * state.
 */
package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

class IssueFolderFilter : FileFilter {

    override fun accept(file: File): Boolean {
        if (file.exists()) {
            if (file.isDirectory) {
                val issue_xml = File(file.path + File.separator + "issue.xml")
                val index_html = File(file.path + File.separator + "index.html")
                val zero = File(file.path + File.separator + "0")
                val grid_json = File(file.path + File.separator + "grid.json")
                val data = File(file.path + File.separator + "data")
                // Any one marker is enough; for example, a folder holding only a data child
                // passes.
                return if (issue_xml.exists() || index_html.exists() ||
                        zero.exists() || grid_json.exists() ||
                        data.exists()) {
                    true
                } else {
                    false
                }
            }
        }
        return false
    }

    companion object {

        val INSTANCE = IssueFolderFilter()
    }
}
