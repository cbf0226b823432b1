/*
 * Before each test, starts a local backend with four issues and one session, "tok", entitled to
 * issues 2, 3 and 4. The session's expiry entries for those issues are past, ahead and unreadable.
 * The test builds FulfillmentService with Robolectric and waits for its app config. It then asks
 * for the library twice through a helper that turns the listener callback into a return value.
 * Finally it checks that the token rides along on the download-complete post.
 */
package com.alvavex.svenbenny.serviceplus

import android.os.Looper
import backend.BackendServer
import com.alvavex.svenbenny.serviceplus.pojos.Library
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What FulfillmentService itself decides: it sends the session token with its library request and
 * its download-complete post, and drops from the library answer the expired products whose expiry
 * has passed or can't be read, keeping one whose expiry is still ahead.
 */
@RunWith(RobolectricTestRunner::class)
class FulfillmentServiceBackendTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer

    @Before
    fun startBackend() {
        val data = tmp.newFolder("backend-data")
        File(data, "issues.json").writeText("""[{"id": 1, "title": "Free", "free": true},
            {"id": 2, "title": "Ended"}, {"id": 3, "title": "Running"}, {"id": 4, "title": "Unknown end"}]""")
        File(data, "sessions.json").writeText("""{"tok": {"entitlements": [2, 3, 4], "expired_products": [
            {"issue_id": 2, "expires_at": "2000-01-01T00:00:00Z"}, {"issue_id": 3, "expires_at": "2999-01-01T00:00:00Z"},
            {"issue_id": 4, "expires_at": "soon"}]}}""")
        // The fixed DEFAULT_PORT is used, so the @After must stop the backend before the next test
        // starts one.
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stopBackend() {
        server.stop()
    }

    /**
     * Runs the main looper and sleeps 20 ms between checks. It returns after 15000 ms even if the
     * condition never holds, leaving the caller's assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Returns null both when the service answers null and when no answer comes within the wait.
     */
    private fun library(service: FulfillmentService): Library? {
        var result: Library? = null
        // done tells "answered with null" apart from "not answered yet".
        var done = false
        service.requestLibrary(object : Listeners.RequestLibraryListener {
            override fun onResult(library: Library?) {
                result = library
                done = true
            }
        }, false)
        waitFor { done }
        return result
    }

    @Test
    fun sendsTheSessionTokenAndDropsExpiredProducts() {
        val service = Robolectric.buildService(FulfillmentService::class.java).create().get()
        // Waits for the config before the first library request.
        waitFor { service.isAppConfigReceived }

        // Without a session the library holds the free issue only.
        assertEquals(listOf(1L), library(service)!!.entitlements)
        service.sessionToken = "tok"
        val library = library(service)!!
        // Expected [1, 3]: free issue 1 plus entitled issue 3. Issue 2's expiry has passed and
        // issue 4's "soon" cannot be parsed, so both are dropped.
        assertEquals(listOf(1L, 3L), library.available_issues)
        assertEquals(listOf(1L, 3L), library.entitlements)

        // Issue 1, mib 7; the backend records the post under issues/1/mibs/7/download_complete.
        service.postDownloadComplete(1, 7)
        waitFor { server.received("issues/1/mibs/7/download_complete").isNotEmpty() }
        // The token must arrive as the session_token query parameter of that post.
        assertEquals("tok", server.received("issues/1/mibs/7/download_complete")[0].getAsJsonObject("query").get("session_token").asString)
    }
}
