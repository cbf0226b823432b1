/*
 * Robolectric tests that run the issue-package code end to end and wait on asynchronous completion
 * by polling with AppHost idling. The first test copies the demo .mib out of assets, unpacks it,
 * packs the folder again and compares zip entry names, then checks that a compress to a bad path
 * shows an error toast. The second test serves a one-issue catalog from a local backend, downloads
 * that issue, places a second .mib beside it and drives the Read button twice. Both tests release
 * what they set up (bus subscriber, server) in finally blocks.
 */
package com.alvavex.svenbenny.mibkit.utils

import android.view.View
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import org.robolectric.shadows.ShadowToast
import testhost.AppHost
import testhost.PendingDownloadManager
import java.io.File
import java.util.zip.ZipFile

/**
 * The demo issue shipped in assets/demo is imported with MIBDecompressor (the app's
 * DecompressIssueEvent / demo path) and packed again with MIBCompressor (CompressEvent); both
 * report completion on the event bus. A compress that fails shows the app's error.
 */
@RunWith(RobolectricTestRunner::class)
class MIBCompressTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * greenrobot EventBus delivers to methods named onEvent by parameter type; only done events
     * are kept, so progress events never end the waits, and the fields are volatile because
     * posting may happen off the test thread.
     */
    class Events {
        @Volatile var decompressed: DecompressEvent? = null
        @Volatile var compressed: CompressEvent? = null
        fun onEvent(event: DecompressEvent) { if (event.isDone) decompressed = event }
        fun onEvent(event: CompressEvent) { if (event.isDone) compressed = event }
    }

    @Test
    fun demoIssueDecompressesAndCompressesBack() {
        val app = RuntimeEnvironment.getApplication()
        val events = Events()
        EventBus.getDefault().register(events)
        try {
            // Takes the first entry listed under assets/demo; an empty listing throws here.
            val demo = "demo/" + app.assets.list("demo")!![0]
            val mib = tmp.newFile("demo.mib")
            // The asset is copied to a real file because the decompressor is given a path.
            app.assets.open(demo).use { input -> mib.outputStream().use { input.copyTo(it) } }
            val folder = File(tmp.root, "demo")
            MIBDecompressor(app).extractMibToFolder(mib.path, folder.path, false)
            // One deadline serves both waits: decompression may use up to 15 s, and compression
            // waits until end + 15000, so if unpacking took 5 s, packing gets 25 s.
            val end = System.currentTimeMillis() + 15000
            while (events.decompressed == null && System.currentTimeMillis() < end) AppHost.idle(40)
            // A timeout leaves the field null, so this fails with a NullPointerException rather
            // than an assertion.
            assertTrue(events.decompressed!!.result)
            assertTrue(File(folder, "issue.xml").isFile)
            assertTrue(File(folder, "verticals/welcome/vertical.xml").isFile)

            val packed = File(tmp.root, "packed.mib")
            val compressor = MIBCompressor(app)
            compressor.compressFolderToMIB(folder.path, packed.path)
            // a second call while it runs is ignored; the done event names the running one's file
            compressor.compressFolderToMIB(folder.path, File(tmp.root, "other.mib").path)
            while (events.compressed == null && System.currentTimeMillis() < end + 15000) AppHost.idle(40)
            assertTrue(events.compressed!!.result)
            assertEquals(packed.path, events.compressed!!.mMIBPath)
            // Entries ending in "/" are directory entries and are dropped; sorting makes the
            // comparison independent of zip order.
            val names = ZipFile(packed).use { zip -> zip.entries().toList().map { it.name }.filter { !it.endsWith("/") }.sorted() }
            // The unfiltered source names must equal the packed issue.xml and verticals/ names, so
            // the packed file may hold extra files but none of these may be missing or added.
            assertEquals(ZipFile(mib).use { zip -> zip.entries().toList().map { it.name }.sorted() },
                    names.filter { it == "issue.xml" || it.startsWith("verticals/") })

            // the app's compress into a folder that doesn't exist fails, and the app says so
            AppHost.bindServices(app)
            // The activity is built after the services are bound.
            val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
            val error = activity.getString(R.string.compress_error_notification_message)
            // The missing directory is never created, so writing the target cannot succeed.
            activity.compressIssue(folder.path, File(tmp.root, "missing/packed.mib").path)
            // Waits until the toast text matches; the following assert reports a timeout as a
            // failure.
            AppHost.idleUntil(15000) { ShadowToast.getTextOfLatestToast() == error }
            assertEquals(error, ShadowToast.getTextOfLatestToast())
        } finally {
            // Unregistering keeps this subscriber from receiving events in later tests.
            EventBus.getDefault().unregister(events)
        }
    }

    /**
     * An issue file imported beside a downloaded issue (<id>.mib) is extracted on Read, which asks
     * whether to read it now; the file goes, so the next Read opens the issue without importing again.
     */
    @Test
    @Config(shadows = [PendingDownloadManager::class])
    fun importedIssueIsExtractedOnceThenRead() {
        // A fresh process: the manager singleton of an earlier test holds its services.
        IssueManager::class.java.getDeclaredField("sManager").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        val data = tmp.newFolder("data")
        // The catalog holds one free issue with id 1 and mib content.
        File(data, "issues.json").writeText("""[{"id": 1, "title": "Free", "content_type": "mib", "mib_id": 3, "free": true, "product_identifiers": {"google": "issue_1"}}]""")
        val packed = File(data, "content/1.mib").apply { parentFile!!.mkdirs() }
        app.assets.open("demo/" + app.assets.list("demo")!![0]).use { input -> packed.outputStream().use { input.copyTo(it) } }
        // The backend serves the data folder and is stopped in the finally block.
        val server = AppHost.startBackend(data)
        try {
            AppHost.bindServices(app)
            val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
            val manager = IssueManager.getInstance()!!
            // Downloading starts only once the product is entitled and the download service is
            // bound.
            AppHost.idleUntil(15000) { manager.productList.getProductItem(1, 0)?.isEntitled == true && manager.mDownloadService != null }
            val product = manager.productList.getProductItem(1, 0)!!
            manager.startDownload(product)
            val end = System.currentTimeMillis() + 15000
            // Each pass completes the pending shadowed downloads, until the product is ready or 15
            // s pass.
            while (product.state != ProductInfo.STATE_READY && System.currentTimeMillis() < end) { AppHost.completeDownloads(app); AppHost.idle(40) }
            val imported = File(FulfillmentService.getService()!!.storagePath + "1.mib")
            // The copy's name, <storagePath>1.mib, matches issue id 1.
            packed.copyTo(imported)

            val fm = activity.supportFragmentManager
            // Depth-first search of the view tree for the first visible read button.
            fun shownRead(v: View): View? = if (v.id == R.id.read_button && v.isShown) v
                    else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { shownRead(g.getChildAt(it)) } }
            fun read() {
                AppHost.idleUntil(10000) { shownRead(activity.window.decorView) != null }
                shownRead(activity.window.decorView)!!.performClick()
            }
            fun readNow(): Fragment? = fm.fragments.firstOrNull { it is AlvaVexActivity.ReadNowAlertDialogFragment }
            read()
            AppHost.idleUntil(15000) { readNow() != null }
            (readNow() as AlvaVexActivity.ReadNowAlertDialogFragment).dismiss()
            // Gives the extraction time to remove the imported file before the check.
            AppHost.idle(300)
            assertFalse(imported.exists())
            // The second Read must open the issue directly.
            read()
            val reading = activity.getString(R.string.nowreading_title)
            // The reading fragment is found by the tag equal to the nowreading_title string.
            AppHost.idleUntil(10000) { fm.findFragmentByTag(reading) != null }
            assertTrue(fm.findFragmentByTag(reading) != null)
            // No read-now dialog appears the second time, since nothing is left to import.
            assertTrue(readNow() == null)
        } finally {
            server.stop()
        }
    }
}
