/*
 * Copies one asset into a directory under the asset's bare file name, so nested asset paths are
 * flattened and an existing file with that name is overwritten.
 */
package com.alvavex.designd.util

import android.content.res.AssetManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.FileUtils

@Throws(IOException::class)
fun AssetManager.copyFile(sourceFile: String, destinationDirectory: File){
    var out: FileOutputStream? = null
    var `in`: InputStream? = null

    try {
        `in` = open(sourceFile)

        val destinationFile = File(destinationDirectory, File(sourceFile).name)

        // Creates the destination directory and any missing parents, or throws IOException if that
        // fails.
        FileUtils.forceMkdir(destinationFile.parentFile)
        out = FileOutputStream(destinationFile)
        org.apache.commons.io.IOUtils.copy(`in`, out)
    } finally {
        // From API 19 on, close errors are swallowed; below it, close() can throw from this
        // finally block.
        if (Build.VERSION.SDK_INT >= 19) {
            org.apache.commons.io.IOUtils.closeQuietly(`in`)
            org.apache.commons.io.IOUtils.closeQuietly(out)
        } else {
            if (`in` != null) {
                `in`.close()
            }
            if (out != null) {
                out.close()
            }
        }
    }
}
