/*
 * Accepts any path that is a directory, rejecting plain files and missing paths.
 */
package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

internal object VerticalDirectoryFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        return pathname.isDirectory
    }
}
