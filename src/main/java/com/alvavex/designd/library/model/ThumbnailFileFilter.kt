/*
 * Accepts only regular files whose names start, ignoring case, with ref.element followed by
 * "_stwt_00", so the link "a1" matches "A1_stwt_001.jpg".
 */
package com.alvavex.designd.library.model

import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileFilter

class ThumbnailFileFilter(path: File, val ref: Ref.ObjectRef<String>) : FileFilter {

    override fun accept(pathname: File): Boolean {
        if (pathname.isFile) {
            val filename = pathname.name
            if (filename.startsWith("${ref.element}_stwt_00", ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
