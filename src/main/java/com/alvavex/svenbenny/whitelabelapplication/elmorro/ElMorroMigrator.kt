/*
 * Moves issues left by elMorro into this app's issue directory, then removes the elMorro database
 * and its MIBs folder. migrate() reads the elMorro issue table into issueMap, which maps a numeric
 * slug to a (GUID, title) pair, and asks the user whether to proceed. On confirmation,
 * IssueDownloadTask runs off the main thread. For each issue it checks the remote issue.xml
 * against the local GUID, fetches the XML entries, moves the folder into place and marks the issue
 * ready. The screen orientation is locked when the prompt appears and unlocked in finish(), which
 * the task's onPostExecute and the cancel button both reach.
 */
package com.alvavex.svenbenny.whitelabelapplication.elmorro

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.util.Pair

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.ScreenLockUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter

import guru.benson.pinch.ExtendedZipEntry
import guru.benson.pinch.Pinch

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

import org.apache.commons.io.FileUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Migrates issues from elMorro into this app's issue directory.
 */
internal class ElMorroMigrator(private val mContext: Context, private val mSvenBennyIssueDir: String) {
    /**
     * Root of the elMorro download folders; each issue sits in a hidden subfolder named "." plus
     * its GUID.
     */
    private val mElMorroMIBDir: String
    /**
     * One progress dialog is created here and reused; migrate() resets it and IssueDownloadTask
     * updates it once per issue.
     */
    private val mProgressDialog: ProgressDialog
    /**
     * Service base URL; the per-issue content URL is appended to it directly, so it must end with
     * a separator.
     */
    private val mUrlTemplate: String
    /**
     * Set by migrate() and read later by the OK button handler, so it has to stay valid between
     * showing the prompt and the click.
     */
    private var issueMap: Map<Int, Pair<String, String>>? = null

    init {
        mProgressDialog = ProgressDialog(mContext)
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog.isIndeterminate = false
        mProgressDialog.setMessage(mContext.resources.getString(R.string.migrate_progress_msg))
        mProgressDialog.setCancelable(false)
        // Read once here so the background task can build URLs without touching resources.
        mUrlTemplate = mContext.resources.getString(R.string.service_plus_url)
        // For example, an external files dir of /x/files gives /x/files/MIBs.
        mElMorroMIBDir = mContext.getExternalFilesDir(null).toString() + File.separator + "MIBs"
    }

    /**
     * Extracts all necessary informations about the issues in elMorro.sqlite
     * for later use.

     * @return A HashMap containing the extracted issue informations.
     */
    private fun extractElMorroIssues(): Map<Int, Pair<String, String>>? {
        // This stays null when the table has no rows or the database cannot be opened, and callers
        // treat both cases as "nothing to migrate".
        var rval: HashMap<Int, Pair<String, String>>?
        try {
            val elMorroDBFile = mContext.getDatabasePath("elMorro.sqlite")
            val elMorroDB = SQLiteDatabase.openDatabase(elMorroDBFile.toString(), null, 1)
            // Every column is selected; only slug, issueGUID and title are read below, looked up
            // by name.
            val res = elMorroDB.rawQuery("select * from issue", null)
            if (res.moveToFirst()) {
                rval = HashMap<Int, Pair<String, String>>()
                while (!res.isAfterLast) {
                    val issueSlugRaw = res.getString(res.getColumnIndex("slug"))
                    val GUID = res.getString(res.getColumnIndex("issueGUID"))
                    val title = res.getString(res.getColumnIndex("title"))
                    val issueSlugId = issueSlugRaw?.toIntOrNull()
                    if (issueSlugId != null) {
                        // The slug column is parsed as an integer issue id and becomes the map
                        // key. A row with the same slug as an earlier row overwrites it. A row
                        // whose slug is not numeric is skipped.
                        rval[issueSlugId] = Pair(GUID, title)
                    }
                    res.moveToNext()
                }
            } else {
                rval = null
            }
            // Closed only on the success path; an SQLException skips straight to the catch.
            elMorroDB.close()
        } catch (e: SQLException) {
            rval = null
            Log.e(LOG_TAG, "No migration possible")
        }

        return rval
    }

    /**
     * Ends a migration, whether it succeeded, failed or was declined. It deletes the database so
     * migrate() returns early next time, removes the old MIBs tree, and undoes the orientation
     * lock from migrate(). mContext must be an Activity.
     */
    internal fun finish() {
        if (killElMorroOnceAndForAll()) {
            Log.i(LOG_TAG, "database deleted")
        }
        FileUtils.deleteQuietly(File(mElMorroMIBDir))
        ScreenLockUtils.unlockScreenOrientation(mContext as Activity)
    }

    /**
     * Returns false when the file could not be deleted, including when it is already gone.
     */
    private fun killElMorroOnceAndForAll(): Boolean {
        val elMorroDBFile: File = mContext.getDatabasePath("elMorro.sqlite")
        return elMorroDBFile.delete()
    }

    /**
     * Entry point. It does nothing unless the elMorro database file exists, and it waits until the
     * fulfillment service has its app config.
     */
    fun migrate() {
        val elMorroDBFile: File = mContext.getDatabasePath("elMorro.sqlite")
        if (!elMorroDBFile.exists()) {
            Log.i(LOG_TAG, "No conversion necessary")
            return
        }
        val service = FulfillmentService.getService()!!
        // Returning here leaves the database in place, so a later call can still migrate.
        if (!service.isAppConfigReceived) {
            Log.i(LOG_TAG, "Do not migrate before getting appconfig.")
            return
        }
        issueMap = extractElMorroIssues()
        // A map that is empty, for example because every slug was non-numeric, counts the same as
        // null and leads to deletion without a prompt.
        if (issueMap != null && issueMap!!.size != 0) {
            ScreenLockUtils.lockScreenOrientation(mContext as Activity)
            // Prepared in advance and shown only from the OK handler when a login is required; its
            // button uses mode 0, which switches to the account screen.
            val b: AlertDialog.Builder = AlertDialog.Builder(mContext)
            b.setMessage("You need to log in before attempting to migrate issues.")
            b.setTitle("Error, login required.")
            b.setNeutralButton(android.R.string.ok, DialogButtonListener(0, this@ElMorroMigrator))
            val builder = AlertDialog.Builder(mContext)
            val msgFmt = mContext.resources.getString(R.string.migrate_msg)
            // The prompt shows the number of issues found, e.g. 3 map entries fill the count in
            // migrate_msg with 3.
            val alertText = String.format(msgFmt, issueMap!!.size)
            builder.setMessage(alertText)
            builder.setTitle(R.string.migrate_title)
            builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                if (WhiteLabelActivity.isMyAccountEnabled) {
                    val service = FulfillmentService.getService()!!
                    if (service.sessionToken == null) {
                        b.setCancelable(false).create().show()
                        dialog.dismiss()
                        return@setPositiveButton
                    }
                }
                dialog.dismiss()
                // Max is reset to 0 because the real total is set per issue by onProgressUpdate.
                mProgressDialog.progress = 0
                mProgressDialog.max = 0
                mProgressDialog.show()
                IssueDownloadTask(mContext, mProgressDialog,
                        issueMap!!).execute()
            }
            // Mode 1 calls finish(), so declining deletes the database and the prompt does not
            // return.
            builder.setNegativeButton(android.R.string.cancel, DialogButtonListener(1, this@ElMorroMigrator))
            builder.setCancelable(false).create().show()
        } else {
            killElMorroOnceAndForAll()
        }
    }

    /**
     * Plain listener with a numeric mode: 0 sends the user to the account screen, and 1 ends the
     * migration through finish() on the owner, which must be an ElMorroMigrator.
     */
    private class DialogButtonListener(private val mode: Int, private val owner: Any) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (mode) {
                0 -> {
                    dialog.dismiss()
                    // The event carries the account screen title, which the receiving side uses to
                    // pick the fragment.
                    EventBus.getDefault().post(SwitchFragmentEvent((owner as ElMorroMigrator).mContext.resources.getString(R.string.myaccount_title)))
                }
                1 -> {
                    (owner as ElMorroMigrator).finish()
                    dialog.dismiss()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Inner class, so it reads the outer directory paths and URL template and calls the outer
     * finish().
     */
    private inner class IssueDownloadTask(context: Context, dialog: ProgressDialog,
                                          private var issues: Map<Int, Pair<String, String>>) : AsyncTask<Void, String, Void>() {

        /**
         * Held weakly so the background work does not keep the Activity or its dialog alive; each
         * use has to allow for null.
         */
        private val contextRef: WeakReference<Context>
        private val dialogRef: WeakReference<ProgressDialog>
        /**
         * Collects titles to list in the final summary; it is filled on the background thread and
         * read only in onPostExecute.
         */
        private val failedTitles: ArrayList<String>
        private val userAgent: String

        init {
            contextRef = WeakReference(context)
            dialogRef = WeakReference(dialog)
            failedTitles = ArrayList<String>()
            // The user agent is read here at construction, on the caller's thread, and passed to
            // each Pinch instance.
            this.userAgent = FulfillmentService.getService()!!.userAgent!!
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val set = issues.entries
            val sessionToken = FulfillmentService.getService()!!.sessionToken
            // With a token "abc" this becomes "?session_token=abc"; with no token the URL has no
            // query string.
            var token = ""
            if (sessionToken != null) token = "?session_token=" + sessionToken
            // Issues are handled one at a time in map order; a failure on one issue does not stop
            // the others.
            for ((issueSlug, value) in set) {
                val issueId = issueSlug.toString()
                val GUID = value.first
                val title = value.second
                Log.d(LOG_TAG, "Entry contains key: " + issueSlug
                        + " and value: " + GUID)
                val oldDownloadDir = File("$mElMorroMIBDir" +
                        File.separator + "." + GUID)
                // An issue without its local folder is skipped silently and does not appear in
                // failedTitles.
                if (oldDownloadDir.exists()) {
                    // For issue 42 this gives template + "v5/issues/42/content" + token.
                    val urlString = mUrlTemplate + "v5/issues/" + issueId + "/content" + token

                    val url: URL?
                    try {
                        url = URL(urlString)
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        continue
                    }

                    val pinch = Pinch(url, userAgent)
                    val fc = pinch.parseCentralDirectory()
                    // When no entry list comes back, the issue is skipped and, as with a missing
                    // folder, not reported as failed.
                    fc?.let {
                        val pd = dialogRef.get()
                        // The entry count is passed as text and parsed back in onProgressUpdate to
                        // become the bar maximum.
                        publishProgress("Migrating issue $title", "${fc.size}")
                        var doDownload = false
                        for (ze in fc) {
                            // The first entry whose name contains issue.xml is fetched alone so
                            // its GUID can be checked before anything else is downloaded.
                            if (ze.name.contains("issue.xml")) {
                                try {
                                    pinch.downloadFile(ze, oldDownloadDir.absolutePath)
                                } catch (e: IOException) {
                                    LogUtils.e(LOG_TAG, "error downloading: " + ze.name, e)
                                } catch (e: InterruptedException) {
                                    LogUtils.e(LOG_TAG, "download was canceled", e)
                                }

                                // Removed so the second loop, which fetches every name containing
                                // ".xml", does not download it again. The break right after keeps
                                // this loop from going on over the changed list.
                                fc.remove(ze)
                                pd?.incrementProgressBy(1)
                                val issueXml = File("${oldDownloadDir.absolutePath}${File.separator}issue.xml")
                                var remoteGUID: String? = null
                                // If issue.xml did not arrive, doDownload stays false and the
                                // issue counts as failed.
                                if (issueXml.exists()) {
                                    var fis: FileInputStream? = null
                                    try {
                                        fis = FileInputStream(issueXml)
                                        val factory = XmlPullParserFactory.newInstance()
                                        val parser = factory.newPullParser()
                                        parser.setInput(fis, null)
                                        var eventType = parser.eventType
                                        while (eventType != XmlPullParser.END_DOCUMENT) {

                                            if (eventType == XmlPullParser.START_TAG &&
                                                    "issue-guid".equals(parser.name, ignoreCase = true)) {
                                                // Keeps the text of the last issue-guid element in
                                                // the file.
                                                remoteGUID = parser.nextText()
                                            }
                                            eventType = parser.next()
                                        }
                                    } catch (e: XmlPullParserException) {
                                        LogUtils.e(LOG_TAG, "error parsing issue.xml", e)
                                    } catch (e: IOException) {
                                        LogUtils.e(LOG_TAG, "error parsing issue.xml", e)
                                    } finally {
                                        try {
                                            fis?.close()
                                        } catch (e: IOException) {
                                            //ignore.
                                        }

                                    }

                                    LogUtils.d(LOG_TAG, "local issueGUID: $GUID remote issueGUID: $remoteGUID")
                                    // The download continues only when the server's issue matches
                                    // the one stored locally.
                                    doDownload = TextUtils.equals(remoteGUID, GUID)
                                }
                                break
                            }
                        }

                        if (doDownload) {
                            for (ze in fc) {
                                // Only XML entries are fetched into the existing folder; other
                                // entries are left as they are on disk but still move the bar. For
                                // 10 entries, issue.xml gives 1 step and the other 9 give 9,
                                // reaching the max of 10.
                                if (ze.name.contains(".xml")) {
                                    try {
                                        pinch.downloadFile(ze, oldDownloadDir.absolutePath)
                                    } catch (e: IOException) {
                                        Log.e(LOG_TAG, "error downloading: " + ze.name)
                                        // Any failed entry stops this issue; the folder is not
                                        // moved and the title is reported.
                                        doDownload = false
                                        break
                                    } catch (e: InterruptedException) {
                                        LogUtils.e(LOG_TAG, "download was canceled", e)
                                        doDownload = false
                                        break
                                    }

                                }
                                pd?.incrementProgressBy(1)
                            }
                        }
                        if (doDownload) {
                            // The verified download directory is moved under the app's issue
                            // directory, keyed by the issue id. The issue is then marked ready in
                            // the adapter settings so the grid shows it without a new download.
                            // If the move does not succeed, the issue is reported as failed.
                            if (oldDownloadDir.renameTo(File(mSvenBennyIssueDir + issueId))) {
                                contextRef.get()!!.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, 0)
                                        .edit().putInt(issueId, ProductInfo.STATE_READY).apply()
                            } else {
                                failedTitles.add(title)
                            }
                        } else {
                            // Reached on a GUID mismatch, a missing issue.xml or a failed entry
                            // download.
                            failedTitles.add(title)
                        }
                    }
                }
            }
            return null
        }

        /**
         * Runs on the main thread after every issue has been tried.
         */
        override fun onPostExecute(result: Void?) {
            val pd = dialogRef.get()
            val context = contextRef.get()
            // The summary is shown only if the dialog is still up and the context is still alive;
            // finish() runs either way.
            if (pd != null && pd.isShowing && context != null) {
                pd.dismiss()
                val sb = StringBuilder()
                if (!failedTitles.isEmpty()) {
                    sb.append(context.resources.getString(R.string.migration_done_failed_prefix))
                    for (title in failedTitles) {
                        // Each failed title is quoted on its own line between the prefix and
                        // suffix strings.
                        sb.append('\"').append(title).append('\"').append('\n')
                    }
                    sb.append(context.resources.getString(R.string.migration_done_failed_suffix))
                } else {
                    // With no failures, the message is the same string used as the title.
                    sb.append(context.resources.getString(R.string.migration_done_title))
                }
                val builder = AlertDialog.Builder(context)
                builder.setMessage(sb.toString())
                builder.setTitle(context.resources.getString(R.string.migration_done_title))
                builder.setCancelable(false)
                builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                    //ignore.
                }
                builder.show()
            }
            // Calls the outer finish(), so the database and MIBs folder are removed even for
            // issues that failed.
            finish()
        }

        /**
         * Expects exactly two values: a message and the entry count as decimal text.
         */
        override fun onProgressUpdate(vararg values: String) {
            val message = values[0]
            val maxS = values[1]
            val pd = dialogRef.get()!!
            pd.setMessage(message)
            pd.max = Integer.valueOf(maxS)
            // Progress restarts at 0 for each issue instead of adding up across issues.
            pd.progress = 0
        }
    }

    companion object {
        /**
         * Shared by the migrator and its nested classes for log output.
         */
        val LOG_TAG = ElMorroMigrator::class.java.simpleName
    }
}
