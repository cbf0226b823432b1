/*
 * Builds intents that open documents and issues in the reader activities, and unpacks an issue
 * archive with progress. extractMib returns an Observable whose work runs on subscription. It
 * emits (extracted, total) entry counts and ends with onCompleted or onError. A PDF processing
 * step then runs over the destination whether or not extraction succeeded.
 */
package com.alvavex.designd.util

import android.content.Context
import android.content.Intent
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.FileUtils
import rx.Observable
import rx.exceptions.Exceptions

fun createOpenContentIntent(
    context: Context, filePath: String, fileName: String, filePagePos: Int, contentType: String
): Intent? {
    // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes
    // activities above an existing reader instance.
    return Intent(context, ContentReaderActivity::class.java).putExtra("file_path", filePath)
        .putExtra("file_name", fileName).putExtra("file_page_pos", filePagePos)
        .putExtra("content-type", contentType).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

fun createOpenIssueIntent(
    context: Context, issuePath: String
): Intent {
    return Intent(context, MibReaderActivity::class.java).putExtra("mib-path", issuePath)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

fun extractMib(context: Context, mib: File, destination: File): Observable<Pair<Int, Int>> {
    return Observable.create<Pair<Int, Int>>(Observable.OnSubscribe { subscriber ->
        var zipFile: ZipFile? = null

        try {
            zipFile = ZipFile(mib)
            val entries = zipFile.getEntries()
            val entriesList = Collections.list(entries)
            var extractedEntryCount = 0

            val totalEntryCount = entriesList.size
            // An initial (0, total) lets observers show progress before any entry is written; for
            // example, three entries yield (0,3), (1,3), (2,3), (3,3).
            subscriber.onNext(Pair(extractedEntryCount, totalEntryCount))
            var out: FileOutputStream
            for (entry in entriesList) {
                // Counted before the path check, so a rejected entry ends the stream with onError
                // and its count is never emitted.
                extractedEntryCount++
                // Reject entries that would be written outside the destination directory
                val destinationPath = destination.canonicalPath
                val entryPath = File(destination, entry.name).canonicalPath
                // For example, an entry named "../other" resolves to the destination's parent and
                // fails this test.
                if (entryPath != destinationPath && !entryPath.startsWith(destinationPath + File.separator)) {
                    throw IOException("Zip entry outside destination: " + entry.name)
                }
                if (entry.isDirectory) {
                    FileUtils.forceMkdir(File(destination, entry.name))
                } else {
                    val outputFile = File(destination, entry.name)
                    outputFile.parentFile.mkdirs()
                    val inputStream = zipFile.getInputStream(entry)
                    out = FileOutputStream(outputFile)

                    try {
                        org.apache.commons.io.IOUtils.copy(inputStream, out)
                    } catch (e: IOException) {
                        // Wrapped as unchecked, so it bypasses the IOException handler below and
                        // leaves OnSubscribe instead of reaching onError here; the finally blocks
                        // still close the streams and run the PDF step.
                        throw Exceptions.propagate(e)
                    } finally {
                        org.apache.commons.io.IOUtils.closeQuietly(inputStream)
                        org.apache.commons.io.IOUtils.closeQuietly(out)
                    }
                }

                subscriber.onNext(Pair(extractedEntryCount, totalEntryCount))
            }
        } catch (e: IOException) {
            // The return skips onCompleted, but the outer finally still runs, so the PDF step sees
            // a partly extracted directory.
            subscriber.onError(e)
            return@OnSubscribe
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(zipFile)
            // Runs after onError on failure and before onCompleted on success.
            UnzipPdfData.UnzipPdfData(context, destination.toString())
        }
        subscriber.onCompleted()
    })
}
