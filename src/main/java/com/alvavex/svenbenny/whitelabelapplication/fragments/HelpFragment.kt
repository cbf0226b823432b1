/*
 * Shows a help issue bundled in the app's assets. On first use, it copies the chosen archive from
 * the assets' demo folder into internal storage, extracts it beside the copy, and renders the
 * result with MIBKit. onCreate registers with the default EventBus, builds the decompressor, and
 * starts the background copy if the extraction folder is missing. Extraction progress arrives as
 * HelpDecompressEvent, which updates the bar and calls showMib when done.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.whitelabelapplication.R

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Collections

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.xml.sax.SAXException

class HelpFragment : BaseFragment() {

    /**
     * Its isShutdown and isDecompressing flags decide which state onCreateView shows.
     */
    private var mDecompressor: MIBDecompressor? = null

    fun copyHelpMIB() {
        // Runs the copy and then the extraction off the main thread. Each early return stops
        // quietly once the fragment has lost its activity or is leaving, and an IOException is
        // only logged.
        object : AsyncTask<Void, Void, Void>() {
            public override fun doInBackground(vararg params: Void): Void? {
                if (activity == null)
                    return null

                val applicationContext = activity!!.applicationContext ?: return null
                if (isDetached || isRemoving)
                    return null

                try {
                    copyHelpMIBFromAssets(applicationContext.getApplicationContext(), getHelpMibFromAssets(applicationContext))
                    // Checked between the copy and the extraction, so a cancelled task never
                    // starts the decompressor.
                    if (isCancelled)
                        return null

                    if (mDecompressor != null) {
                        if (!mDecompressor!!.isShutdown) {
                            // The source is the file copyHelpMIBFromAssets wrote. The target is
                            // that path minus its last four characters, so files/demo/guide.mib
                            // extracts into files/demo/guide.
                            mDecompressor!!.extractMibToFolder(applicationContext.filesDir.toString() + File.separator + getHelpMibFromAssets(applicationContext), getHelpMIBPath(applicationContext), false, true)
                        }
                    }
                } catch (e: IOException) {
                    LogUtils.e("HelpFragment", "Unable to copy mib from assets", e)
                }

                return null
            }
        }.execute()
    }

    /**
     * Copies the asset to the same relative path under filesDir, creating parent folders. On
     * KITKAT and later, close errors are ignored; on older versions they propagate to the caller.
     */
    @Throws(IOException::class)
    internal fun copyHelpMIBFromAssets(context: Context, sourceMIB: String?) {
        var `is`: InputStream? = null
        var fos: FileOutputStream? = null
        try {
            if (sourceMIB != null) {
                `is` = context.assets.open(sourceMIB)
            }
            val destination = File(context.filesDir, sourceMIB!!)
            FileUtils.forceMkdir(destination.parentFile)

            fos = FileOutputStream(destination)

            IOUtils.copy(`is`!!, fos)

        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                IOUtils.closeQuietly(`is`)
                IOUtils.closeQuietly(fos)
            } else {
                `is`!!.close()
                fos!!.close()
            }
        }
    }

    internal fun getHelpMIBPath(context: Context?): String {
        val mib = getHelpMibFromAssets(context)
        val path = context!!.filesDir.toString() + File.separator + mib
        // drop the file extension to get the extraction folder
        val destination = File(path.substring(0, path.length - 4))
        return destination.absolutePath
    }

    /**
     * Lists the assets' demo folder, sorts the names with AssetMibComparator and returns the first
     * one prefixed with demo/. A listing IOException leaves the list empty. Returns null when the
     * fragment is not added or is leaving, because the comparator needs resources.
     */
    internal fun getHelpMibFromAssets(context: Context?): String? {
        var mibs = arrayOf<String?>()
        try {
            mibs = context?.assets?.list("demo") as Array<String?>
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val listMib = Arrays.asList(*mibs)

        if (!isAdded || isDetached || isRemoving)
            return null

        Collections.sort(listMib, AssetMibComparator(resources))

        return "demo/" + listMib[0]
    }

    /**
     * Ignores value and always disables pull-to-refresh; the host must be an AlvaVexActivity or
     * the cast throws.
     */
    override fun showPullToRefresh(value: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPullToRefresh(false)
        // Records a help-menu view as an app event under the id for the label View menu help.
        var appEvents = AppEvents()
        appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu help")
        PushEventInDB.getInstance().insertInDB(activity, appEvents)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)

        mDecompressor = MIBDecompressor(activity!!.applicationContext)
        mDecompressor!!.setEventClass(HelpDecompressEvent::class.java)

        val helpMibPath = getHelpMIBPath(activity)
        if (!File(helpMibPath).exists()) {
            copyHelpMIB()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.help_title)
        val root = inflater.inflate(R.layout.help_fragment, container, false) as ViewGroup
        val helpMibPath = getHelpMIBPath(activity)
        val file = File(helpMibPath)
        // If the folder is missing, shows an indeterminate bar and starts a copy. A shut-down
        // decompressor shows the error text. An idle decompressor shows the issue at once. While
        // decompressing, the progress views stay and events update them.
        if (!file.exists()) {
            val progressBar = root.findViewById(R.id.progress_bar) as ProgressBar
            progressBar.isIndeterminate = true
            val progressText = root.findViewById(R.id.progress_text) as TextView
            progressText.setText(R.string.loading_help_mib)
            copyHelpMIB()
        } else if (mDecompressor!!.isShutdown) {
            val progressText = root.findViewById(R.id.progress_text) as TextView
            progressText.setText(R.string.decompress_error_notification_message)
        } else if (!mDecompressor!!.isDecompressing) {
            if (isDetached || isRemoving)
                return root
            showMib(root)
        }

        return root
    }

    public override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

        if (mDecompressor != null && mDecompressor!!.isDecompressing)
            mDecompressor!!.cancel()
    }

    fun onEventMainThread(event: HelpDecompressEvent) {
        // Events can arrive when no view exists, so those are dropped.
        val root = view as ViewGroup? ?: return
        val progressBar = root.findViewById(R.id.progress_bar) as ProgressBar
        val progressText = root.findViewById(R.id.progress_text) as TextView
        // A failed done event shows the error and stops. A successful one shows the issue, then
        // still falls through to the progress update unless isStarted is set.
        if (event.isDone) {
            if (!event.result) {
                progressText.setText(R.string.decompress_error_notification_message)
                return
            } else
                showMib(root)
        }
        if (event.isStarted)
            return

        progressBar.progress = event.mProgress
        progressBar.max = event.mNumOfEntries
        progressBar.isIndeterminate = false

        val template = getString(R.string.decompressProgressBarTitle)
        // 37 of 50 entries gives 37*100/50.0 = 74.0, shown as " 74 %" after the template.
        val value = String.format(" %d", (event.mProgress * 100 / (event.mNumOfEntries * 1.0f)).toInt())
        progressText.text = template + value + " %"
    }

    /**
     * A missing issue.xml returns with nothing changed. A parse failure shows the error text. On
     * success, the progress container is hidden and MIBKit's view is added.
     */
    internal fun showMib(layout: ViewGroup) {
        var issue: MIBIssue? = null

        val helpMibPath = getHelpMIBPath(activity)
        val file = File(helpMibPath + File.separator + "issue.xml")
        if (!file.exists()) {
            return
        }

        try {
            issue = IssueParser.parse(helpMibPath, resources)
        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            LogUtils.e("HelpFragment", "Unable to display help mib", e)
        }
        if (issue == null) {
            (layout.findViewById(R.id.progress_text) as TextView).setText(R.string.decompress_error_notification_message)
            return
        }

        val progressContainer = layout.findViewById<View>(R.id.progress_container)
        progressContainer.visibility = View.GONE

        val mibKit = MIBKit()
        // Parsing succeeded above, so issue is not null here.
        val magazineView = mibKit.createIssueView(this, null, 0, issue!!, false)
        layout.addView(magazineView)
    }

    /**
     * A dedicated subclass, so the handler typed to it is not called for plain DecompressEvent
     * posts.
     */
    class HelpDecompressEvent : DecompressEvent()
}
