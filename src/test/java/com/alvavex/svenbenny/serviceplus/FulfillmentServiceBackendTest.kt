package com.alvavex.svenbenny.serviceplus

import android.os.Looper
import backend.BackendServer
import com.alvavex.svenbenny.serviceplus.pojos.Library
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
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * FulfillmentService reads config and library from the local backend replacement (stubs/backend)
 * over HTTP; entitlements follow the session and the purchases the backend's data lists as paid.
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
            {"id": 2, "title": "Paid", "product_identifiers": {"google": "issue.two"}},
            {"id": 3, "title": "In subscription"}]""")
        File(data, "subscriptions.json").writeText("""[{"id": 10, "title": "Yearly", "issues": [3]}]""")
        File(data, "sessions.json").writeText("""{"tok": {"subscriptions": [{"id": 10, "expires_at": "2999-01-01T00:00:00Z"}]}}""")
        File(data, "paid_receipts.json").writeText("""["order-1"]""")
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stopBackend() {
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun library(service: FulfillmentService): Library? {
        var result: Library? = null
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
    fun libraryFollowsSessionAndVerifiedPurchases() {
        val service = Robolectric.buildService(FulfillmentService::class.java).create().get()
        waitFor { service.isAppConfigReceived }
        assertTrue(service.mAppConfig!!.max_issue_request_size > 0)

        assertEquals(listOf(1L, 2L, 3L), library(service)!!.available_issues)
        assertEquals(listOf(1L), library(service)!!.entitlements)
        service.sessionToken = "tok"
        assertEquals(listOf(1L, 3L), library(service)!!.entitlements)

        assertFalse(service.verifyGooglePurchase(FulfillmentService.PURCHASE, """{"orderId": "order-2", "productId": "issue.two"}""", "sig"))
        assertTrue(service.verifyGooglePurchase(FulfillmentService.PURCHASE, """{"orderId": "order-1", "productId": "issue.two"}""", "sig"))
        assertEquals(listOf(1L, 2L, 3L), library(service)!!.entitlements)

        service.postDownloadComplete(1, 7)
        waitFor { server.received("issues/1/mibs/7/download_complete").isNotEmpty() }
        assertEquals("tok", server.received("issues/1/mibs/7/download_complete")[0].getAsJsonObject("query").get("session_token").asString)
    }
}
