package com.alvavex.svenbenny.whitelabelapplication

import backend.BackendServer
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import de.greenrobot.event.EventBus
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
import testhost.AppHost
import java.io.File

/**
 * Buying an issue the way the app does: the started WhiteLabelActivity sets Google billing up,
 * a PurchaseProductEvent runs the Play purchase flow and the backend verifies the receipt. Only a
 * receipt the backend lists as paid makes the issue entitled.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseIssueTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer
    private val results = mutableListOf<Int>()

    @Before
    fun startBackend() {
        val data = tmp.newFolder("backend-data")
        File(data, "issues.json").writeText("""[{"id": 2, "title": "Paid", "content_type": "mib", "mib_id": 5,
            "product_identifiers": {"google": "issue.two"}}]""")
        File(data, "paid_receipts.json").writeText("""["order-paid"]""")
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
        BillingClient.setTestSkuDetails(listOf(SkuDetails("""{"productId": "issue.two", "type": "inapp", "price": "1.99"}""")))
    }

    @After
    fun stop() {
        BillingClient.resetTestState()
        server.stop()
    }

    fun onEvent(event: ProductPurchasedEvent) {
        results.add(event.mResult)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) AppHost.idle(40)
    }

    private fun buy(product: ProductInfo, orderId: String): Int {
        BillingClient.setTestPurchase(Purchase("""{"orderId": "$orderId", "productId": "issue.two",
            "purchaseToken": "tok-$orderId", "purchaseState": 1}""", "sig"))
        results.clear()
        EventBus.getDefault().post(PurchaseProductEvent(product))
        waitFor { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun onlyAPurchaseTheBackendVerifiesEntitlesTheIssue() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindServices(app)
        Robolectric.buildActivity(WhiteLabelActivity::class.java).create().start()
        val manager = IssueManager.getInstance()!!
        waitFor { StoreManager.instance!!.isInitialized && manager.productList.getProductItem(2, 0) != null }
        val product = manager.productList.getProductItem(2, 0)!!
        assertFalse(product.isEntitled)
        EventBus.getDefault().register(this)

        assertEquals(StoreManager.RESULT_VERIFICATION_FAILED, buy(product, "order-unpaid"))
        assertFalse(manager.productList.getProductItem(2, 0)!!.isEntitled)

        assertEquals(StoreManager.RESULT_SUCCESSFUL, buy(product, "order-paid"))
        assertTrue(manager.productList.getProductItem(2, 0)!!.isEntitled)
        EventBus.getDefault().unregister(this)
    }
}
