/*
 * Each test clears the IssueManager singleton and writes a one-issue library plus a generated
 * two-vertical content/1.mib into a fresh data folder. It then starts the local backend and gives
 * the shadowed external storage a size. The issue() helper binds the services and waits until
 * issue 1 is entitled and the download service is bound. waitFor completes pending system
 * downloads on every pass and counts them in systemDownloads. The tests cover plain, progressive,
 * cancelled, metered and updated downloads, plus deletion, by reading the files the extraction
 * wrote. The teardown destroys the manager and stops the backend.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Environment
import android.widget.Button
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.PendingDownloadManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Downloading an issue the way the app does: IssueManager.init binds the services, the library
 * comes from the backend replacement, startDownload fetches content/<id>.mib and extracts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PendingDownloadManager::class])
class IssueDownloadTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer
    private lateinit var data: File
    /**
     * A getter, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // A fresh process each test: the manager singleton of an earlier test holds its services.
        IssueManager::class.java.getDeclaredField("sManager").apply { isAccessible = true }.set(null, null)
        data = tmp.newFolder("backend-data")
        // Free issue 1 with mib_id 3; the tests expect mibs/3 in the complete route and "3" from
        // getMiBId.
        File(data, "issues.json").writeText("""[{"id": 1, "title": "Free", "content_type": "mib", "mib_id": 3, "free": true, "product_identifiers": {"google": "issue_1"}}]""")
        File(data, "content").mkdirs()
        // An empty edition suffix, so the assets read "asset of v1" and "asset of v2".
        writeContent("")
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
        // Registers 100000 total, free and available blocks for external storage, so a StatFs on
        // that path reports space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
    }

    /**
     * Rewrites content/1.mib: issue.xml links v1 and v2, and each vertical gets a vertical.xml, a
     * thumbnail and an asset. The asset text ends with edition, so a test can tell which edition
     * was extracted.
     */
    private fun writeContent(edition: String) {
        ZipOutputStream(File(data, "content/1.mib").outputStream()).use { zip ->
            fun put(name: String, text: String) {
                // Each entry is opened, written and closed before the next one is started.
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("issue.xml", "<issue><verticals><vertical link=\"v1\"/><vertical link=\"v2\"/></verticals></issue>")
            for (v in listOf("v1", "v2")) {
                put("verticals/$v/vertical.xml", "<vertical/>")
                put("verticals/$v/thumbnails/t.png", "png $v")
                put("verticals/$v/img/a.png", "asset of $v$edition")
            }
        }
    }

    @After
    fun stopBackend() {
        // Destroys the manager before the backend goes away.
        IssueManager.getInstance()!!.destroy()
        server.stop()
    }

    /**
     * Counts the system downloads waitFor completed; the progressive test expects 0 and the
     * metered test expects 1.
     */
    private var systemDownloads = 0

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            // completeDownloads returns how many downloads it finished on this pass.
            systemDownloads += AppHost.completeDownloads(app)
            AppHost.idle(40)
        }
    }

    private fun issue(): ProductInfo {
        AppHost.bindServices(app)
        val manager = IssueManager.getInstance()!!
        manager.init(app)
        manager.onStart()
        // Both must hold before a download is started through the manager in these tests.
        waitFor { manager.productList.getProductItem(1, 0)?.isEntitled == true && manager.mDownloadService != null }
        return manager.productList.getProductItem(1, 0)!!
    }

    @Test
    fun startDownloadFetchesAndExtractsTheIssue() {
        val product = issue()
        // A fresh, unstarted issue is in STATE_READY_TO_DOWNLOAD.
        assertEquals(ProductInfo.STATE_READY_TO_DOWNLOAD, product.state)
        IssueManager.getInstance()!!.startDownload(product)
        waitFor { product.state == ProductInfo.STATE_READY }
        assertEquals(ProductInfo.STATE_READY, product.state)
        assertTrue(File(product.issueDirectory, "issue.xml").isFile)
        // With an empty edition suffix, v2's asset reads exactly "asset of v2".
        assertEquals("asset of v2", File(product.issueDirectory, "verticals/v2/img/a.png").readText())
        // The download-complete post can trail the state change, so it is awaited separately.
        waitFor { server.received("issues/1/mibs/3/download_complete").isNotEmpty() }
        assertFalse(server.received("issues/1/mibs/3/download_complete").isEmpty())
    }

    @Test
    fun deleteIssueRemovesTheDownloadedFiles() {
        val product = issue()
        IssueManager.getInstance()!!.startDownload(product)
        // Also waits for getMiBId to report "3", the edition that was extracted.
        waitFor { product.state == ProductInfo.STATE_READY && ItemViewHelper.getMiBId(product) == "3" }
        val dir = File(product.issueDirectory)
        assertTrue(dir.isDirectory)
        IssueManager.getInstance()!!.deleteIssue(product)
        // The state falls back at once; the folder is removed afterwards, hence the wait below.
        assertEquals(ProductInfo.STATE_READY_TO_DOWNLOAD, product.state)
        waitFor { !dir.exists() }
        assertFalse(dir.exists())
    }

    @Test
    fun progressiveDownloadFetchesTheIssueVerticalByVertical() {
        // Turns on progressive download in the backend's config.
        File(data, "config.json").writeText("""{"progressive_download": true}""")
        // A progressive issue carries metadata.zip (issue and vertical xmls) next to the verticals.
        val content = File(data, "content/1.mib")
        val metadata = java.io.ByteArrayOutputStream()
        ZipOutputStream(metadata).use { zip ->
            for (v in listOf("v1", "v2")) { zip.putNextEntry(ZipEntry("verticals/$v/vertical.xml")); zip.write("<vertical/>".toByteArray()); zip.closeEntry() }
        }
        // All entries of the existing archive are read into memory before it is overwritten.
        val entries = java.util.zip.ZipFile(content).use { zip -> zip.entries().toList().map { it.name to zip.getInputStream(it).readBytes() } }
        // Opening an output stream on the file truncates it, which is why the entries were read
        // first. The same entries are written back, followed by metadata.zip.
        ZipOutputStream(content.outputStream()).use { zip ->
            for ((name, bytes) in entries + ("metadata.zip" to metadata.toByteArray())) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        val product = issue()
        IssueManager.getInstance()!!.startDownload(product)
        waitFor { product.state == ProductInfo.STATE_READY }
        assertEquals(ProductInfo.STATE_READY, product.state)
        // Not through the system DownloadManager: each vertical is read from the zip by range requests.
        assertEquals(0, systemDownloads)
        // Checked for v2, the last vertical.
        assertTrue(com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService.isVerticalDownloaded(product.issueDirectory, "v2"))
        assertEquals("asset of v2", File(product.issueDirectory, "verticals/v2/img/a.png").readText())
    }

    private val downloads get() = app.getSystemService(DownloadManager::class.java)
    /**
     * Counts the rows the DownloadManager query returns.
     */
    private fun pendingDownloads() = downloads.query(DownloadManager.Query()).use { it.count }

    /** Runs the alert activity the app started and clicks one of its dialog's buttons. */
    private fun answerAlert(alert: Class<out Activity>, button: Int): Activity {
        // The alert must be the next started activity; its intent is built into a real activity so
        // that its dialog shows.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(alert.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(alert, intent).setup().get()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
        AppHost.idle(100)
        return activity
    }

    @Test
    fun cancelButtonStopsTheDownloadAndDropsItsFiles() {
        val product = issue()
        IssueManager.getInstance()!!.startDownload(product)
        // idleUntil does not complete downloads, so the queued system download stays pending.
        AppHost.idleUntil(15000) { pendingDownloads() == 1 }
        // The system has fetched part of the issue.
        val partial = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); File(shadowOf(shadowOf(downloads).getRequest(it.getLong(it.getColumnIndex("_id")))).destination.path!!) }
        // A partial file is written at that destination, so its removal can be checked.
        partial.parentFile!!.mkdirs()
        partial.writeText("part of the issue")
        // The cancel listener is attached to a plain Button, with null for its other two
        // arguments.
        Button(app).apply { setOnClickListener(ItemViewHelper.CancelDownloadClickListener(product, null, null)) }.performClick()
        val alert = answerAlert(CancelAlertActivity::class.java, DialogInterface.BUTTON_POSITIVE)
        // The running task ends: its system download and the partial file are removed, listeners told.
        AppHost.idleUntil(15000) { pendingDownloads() == 0 }
        // An extra idle, so the task finishes its cleanup after the download entry is gone.
        AppHost.idle(500)
        assertTrue(alert.isFinishing)
        assertEquals(0, pendingDownloads())
        assertFalse(partial.exists())
        assertEquals(ProductInfo.STATE_READY_TO_DOWNLOAD, product.state)
        // No folder is left behind for the cancelled issue.
        assertFalse(File(product.issueDirectory).exists())
    }

    @Test
    fun downloadOnMobileDataAsksFirst() {
        val product = issue()
        // Robolectric's default network is mobile data, which is metered.
        val button = Button(app).apply { setOnClickListener(ItemViewHelper.DownloadClickListener(product, null, null)) }
        // The first click is refused with the negative button: nothing is queued and the state is
        // unchanged.
        button.performClick()
        answerAlert(DownloadAlertActivity::class.java, DialogInterface.BUTTON_NEGATIVE)
        AppHost.idle(300)
        assertEquals(0, pendingDownloads())
        assertEquals(ProductInfo.STATE_READY_TO_DOWNLOAD, product.state)
        button.performClick()
        // The second click is accepted; exactly one system download fetches the issue.
        answerAlert(DownloadAlertActivity::class.java, DialogInterface.BUTTON_POSITIVE)
        waitFor { product.state == ProductInfo.STATE_READY }
        assertEquals(ProductInfo.STATE_READY, product.state)
        assertEquals(1, systemDownloads)
    }

    @Test
    fun updatedIssueDownloadsTheNewEdition() {
        val product = issue()
        IssueManager.getInstance()!!.startDownload(product)
        waitFor { product.state == ProductInfo.STATE_READY && ItemViewHelper.getMiBId(product) == "3" }
        // The backend publishes a new edition (mib_id 4) of the issue.
        File(data, "issues.json").writeText(File(data, "issues.json").readText().replace("\"mib_id\": 3", "\"mib_id\": 4"))
        writeContent(", edition 4")
        // Reloads the library from the backend.
        IssueManager.getInstance()!!.updateProductList(false)
        waitFor { IssueManager.getInstance()!!.productList.getProductItem(1, 0)?.mibId == 4 }
        // The reloaded list holds an item for issue 1, which is used from here on.
        val updated = IssueManager.getInstance()!!.productList.getProductItem(1, 0)!!
        // The Button gets an Activity context, so the dialog its click opens can show.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Button(activity).apply { setOnClickListener(ItemViewHelper.ReadClickListener(updated, null, null)) }.performClick()
        // Confirms the dialog that Read shows for the updated issue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The state and the edition are both awaited, so the test waits for the new content to be
        // extracted.
        waitFor { updated.state == ProductInfo.STATE_READY && ItemViewHelper.getMiBId(updated) == "4" }
        assertEquals("4", ItemViewHelper.getMiBId(updated))
        // The extracted asset now ends with ", edition 4", so the new content replaced the old.
        assertEquals("asset of v2, edition 4", File(updated.issueDirectory, "verticals/v2/img/a.png").readText())
    }
}
