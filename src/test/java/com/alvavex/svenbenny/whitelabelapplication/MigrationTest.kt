/*
 * Runs the app start against a local backend, with state left by an old install seeded on disk
 * first, and checks that the start-up migrations rewrite or remove that state. startBackend gives
 * each test a fresh backend data folder from the TemporaryFolder rule, and stopBackend stops the
 * server after the test. launch builds the activity, then pumps the main looper until the
 * fulfillment service reports the app config or ten seconds pass, and then idles a little more.
 * The seeded state is read back only through the app's own preference, file and database paths.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import backend.BackendServer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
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
import testhost.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: BackendServer
    private lateinit var data: File
    /**
     * This is a getter, not a stored value, so each access reads Robolectric's application for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        data = tmp.newFolder("backend")
        // The server starts before every test and stops in stopBackend, so each test gets its own
        // server on the same port.
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stopBackend() = server.stop()

    private fun launch(): WhiteLabelActivity {
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        // The loop polls in 50 ms steps for at most 10000 ms. Because of ?., a service that does
        // not exist yet counts as "config not received". A timeout ends the loop without failing,
        // and the assertions then report it.
        val end = System.currentTimeMillis() + 10000
        while (FulfillmentService.getService()?.isAppConfigReceived != true && System.currentTimeMillis() < end) AppHost.idle(50)
        // The extra 300 ms lets work triggered by the arriving config run before the caller
        // inspects the screen.
        AppHost.idle(300)
        return activity
    }

    /**
     * Old state from an install before progressive download (5.3.9) and from elMorro: the updater
     * marks the downloaded verticals; the elMorro migrator offers its issues and, cancelled,
     * removes the old database and MIBs folder.
     */
    @Test
    fun oldInstallStateIsMigrated() {
        // commit() writes synchronously, so the old version is stored before the app starts and
        // reads it.
        app.getSharedPreferences("svenbenny_update_prefs", Context.MODE_PRIVATE).edit()
            .putString("svenbenny_version", "5.3.9").commit()
        val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        val vertical = File(downloads, "my_issues/7/verticals/v1")
        vertical.mkdirs()
        File(downloads, "my_issues/7/issue.xml").writeText("<issue/>")
        val elMorroDb = app.getDatabasePath("elMorro.sqlite")
        elMorroDb.parentFile!!.mkdirs()
        // use closes the database so the app can open the file itself. The row's slug matches the
        // issue folder 7, and its GUID matches the MIBs subfolder.
        SQLiteDatabase.openOrCreateDatabase(elMorroDb, null).use {
            it.execSQL("create table issue (slug text, issueGUID text, title text)")
            it.execSQL("insert into issue values (?, ?, ?)", arrayOf("7", "guid-7", "Old issue"))
        }
        val oldMibs = File(app.getExternalFilesDir(null), "MIBs/.guid-7")
        oldMibs.mkdirs()

        // The app's services are bound before the activity starts, as the launcher does.
        AppHost.bindServices(app)
        launch()
        // The updater's migrator marks the verticals on a background thread.
        AppHost.idleUntil(15000) { File(vertical, ".downloaded").exists() }
        assertTrue(File(vertical, ".downloaded").exists())
        // After migration, the updater stores its own version in place of the seeded one.
        assertEquals("8.3.8", app.getSharedPreferences("svenbenny_update_prefs", Context.MODE_PRIVATE)
            .getString("svenbenny_version", null))

        // The elMorro migration waits for the app config, so it is offered on the next start.
        launch()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.migrate_title), shadowOf(offer).title.toString())
        // Cancelling the offer is what starts the cleanup checked below.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle(200)
        assertFalse(elMorroDb.exists())
        // parentFile is the MIBs folder itself, so the whole folder must be gone, not only the
        // issue's subfolder.
        assertFalse(oldMibs.parentFile!!.exists())
    }
}
