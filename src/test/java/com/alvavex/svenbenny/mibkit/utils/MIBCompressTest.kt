package com.alvavex.svenbenny.mibkit.utils

import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testhost.AppHost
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
            val demo = "demo/" + app.assets.list("demo")!![0]
            val mib = tmp.newFile("demo.mib")
            app.assets.open(demo).use { input -> mib.outputStream().use { input.copyTo(it) } }
            val folder = File(tmp.root, "demo")
            MIBDecompressor(app).extractMibToFolder(mib.path, folder.path, false)
            val end = System.currentTimeMillis() + 15000
            while (events.decompressed == null && System.currentTimeMillis() < end) AppHost.idle(40)
            assertTrue(events.decompressed!!.result)
            assertTrue(File(folder, "issue.xml").isFile)
            assertTrue(File(folder, "verticals/welcome/vertical.xml").isFile)

            val packed = File(tmp.root, "packed.mib")
            MIBCompressor(app).compressFolderToMIB(folder.path, packed.path)
            while (events.compressed == null && System.currentTimeMillis() < end + 15000) AppHost.idle(40)
            assertTrue(events.compressed!!.result)
            val names = ZipFile(packed).use { zip -> zip.entries().toList().map { it.name }.filter { !it.endsWith("/") }.sorted() }
            assertEquals(ZipFile(mib).use { zip -> zip.entries().toList().map { it.name }.sorted() },
                    names.filter { it == "issue.xml" || it.startsWith("verticals/") })

            // the app's compress into a folder that doesn't exist fails, and the app says so
            AppHost.bindServices(app)
            val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
            val error = activity.getString(R.string.compress_error_notification_message)
            activity.compressIssue(folder.path, File(tmp.root, "missing/packed.mib").path)
            AppHost.idleUntil(15000) { ShadowToast.getTextOfLatestToast() == error }
            assertEquals(error, ShadowToast.getTextOfLatestToast())
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }
}
