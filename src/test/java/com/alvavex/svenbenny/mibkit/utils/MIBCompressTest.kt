package com.alvavex.svenbenny.mibkit.utils

import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testhost.AppHost
import java.io.File
import java.util.zip.ZipFile

/**
 * The demo issue shipped in assets/demo is imported with MIBDecompressor (the app's
 * DecompressIssueEvent / demo path) and packed again with MIBCompressor (CompressEvent); both
 * report completion on the event bus.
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
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }
}
