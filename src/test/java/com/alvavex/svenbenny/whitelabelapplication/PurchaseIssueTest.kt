/*
 * Drives the store through a local backend and the test build of BillingClient, whose SKU details,
 * next purchase and owned purchases each test stages in advance. startBackend writes three issues,
 * a list of paid order ids and one subscription covering issue 3 into the data folder before the
 * server starts. Each test then starts the activity, waits for StoreManager and the product list,
 * and acts through EventBus events, taps or menu clicks. Purchase results come back as
 * ProductPurchasedEvent through onEvent into results. stop waits for both BillingManager listeners
 * to clear before it ends the activity and resets the billing test state.
 */
package com.alvavex.svenbenny.whitelabelapplication

import backend.BackendServer
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.billingmanager.BillingManager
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testhost.AppHost
import java.io.File

/**
 * Buying an issue the way the app does: the started WhiteLabelActivity sets Google billing up,
 * a PurchaseProductEvent runs the Play purchase flow and the backend verifies the receipt. Only a
 * receipt the backend lists as paid makes the issue entitled. Subscribing and restoring purchases
 * take the same store and backend.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseIssueTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer
    /**
     * onEvent fills this list and buy clears it before each purchase. buy expects exactly one
     * entry per purchase.
     */
    private val results = mutableListOf<Int>()

    @Before
    fun startBackend() {
        val data = tmp.newFolder("backend-data")
        // Issue ids 2, 3 and 4, each with its Google product id. The tests look them up with
        // getProductItem(id, 0).
        File(data, "issues.json").writeText("""[{"id": 2, "title": "Paid", "content_type": "mib", "mib_id": 5,
            "product_identifiers": {"google": "issue.two"}},
            {"id": 3, "title": "Covered", "content_type": "mib", "mib_id": 6,
            "product_identifiers": {"google": "issue.three"}},
            {"id": 4, "title": "Owned", "content_type": "mib", "mib_id": 7,
            "product_identifiers": {"google": "issue.four"}}]""")
        // Only these order ids pass verification. A purchase with any other order id, such as
        // order-unpaid, fails.
        File(data, "paid_receipts.json").writeText("""["order-paid", "order-sub", "order-owned"]""")
        // Subscription 10 covers issue 3, so verifying sub.ten entitles issue 3 without a purchase
        // of its own.
        File(data, "subscriptions.json").writeText("""[{"id": 10, "title": "Yearly", "issues": [3],
            "product_identifiers": {"google": "sub.ten"}}]""")
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
        // issue.three gets no SKU details, so issue 3 can be reached only through the
        // subscription.
        BillingClient.setTestSkuDetails(listOf(SkuDetails("""{"productId": "issue.two", "type": "inapp", "price": "1.99"}"""),
                SkuDetails("""{"productId": "sub.ten", "type": "subs", "price": "9.99"}"""),
                SkuDetails("""{"productId": "issue.four", "type": "inapp", "price": "2.99"}""")))
    }

    /**
     * This stays null until a test builds the activity, so the ?. chain in stop skips the
     * lifecycle when a test failed before that point.
     */
    private var controller: ActivityController<WhiteLabelActivity>? = null

    @After
    fun stop() {
        // Store requests still running end first (the test's looper stops with the test), then
        // the user leaves the app; the process (and its singletons) lives on for the next test.
        waitFor { BillingManager.sUpdateListener == null && BillingManager.sBillingDetailsListener == null }
        controller?.pause()?.stop()?.destroy()
        // The reset runs after the activity is destroyed, so the staged SKU details and purchases
        // do not carry over into the next test.
        BillingClient.resetTestState()
        server.stop()
    }

    /**
     * EventBus 2 finds subscriber methods by the name onEvent and the parameter type, so this
     * method must stay public and keep that name. It receives events only between register and
     * unregister, which happens in the first test alone.
     */
    fun onEvent(event: ProductPurchasedEvent) {
        results.add(event.mResult)
    }

    /**
     * The loop pumps the looper in 40 ms steps until the condition holds or 15 s pass. It never
     * fails by itself, so every caller checks the outcome afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) AppHost.idle(40)
    }

    private fun buy(product: ProductInfo, orderId: String): Int {
        // The productId is always issue.two, whatever product is passed. Only the order id, and
        // the token derived from it, change between calls.
        BillingClient.setTestPurchase(Purchase("""{"orderId": "$orderId", "productId": "issue.two",
            "purchaseToken": "tok-$orderId", "purchaseState": 1}""", "sig"))
        results.clear()
        EventBus.getDefault().post(PurchaseProductEvent(product))
        // If the wait times out, results is empty and single() throws. It also throws if two
        // results arrived.
        waitFor { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun onlyAPurchaseTheBackendVerifiesEntitlesTheIssue() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindServices(app)
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).create().start().resume()
        val manager = IssueManager.getInstance()!!
        // Both the store set-up and the catalogue load must finish before product 2 exists and can
        // be bought.
        waitFor { StoreManager.instance!!.isInitialized && manager.productList.getProductItem(2, 0) != null }
        val product = manager.productList.getProductItem(2, 0)!!
        assertFalse(product.isEntitled)
        // Registration happens after the set-up, so only the two purchases below add to results.
        EventBus.getDefault().register(this)

        // order-unpaid is not in paid_receipts.json, so the backend rejects it and the issue stays
        // unentitled.
        assertEquals(StoreManager.RESULT_VERIFICATION_FAILED, buy(product, "order-unpaid"))
        assertFalse(manager.productList.getProductItem(2, 0)!!.isEntitled)

        // The same product bought with a listed order id verifies and flips isEntitled.
        assertEquals(StoreManager.RESULT_SUCCESSFUL, buy(product, "order-paid"))
        assertTrue(manager.productList.getProductItem(2, 0)!!.isEntitled)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Subscribe: the preview's subscribe button opens the subscriptions list (its price from the
     * store), buying the subscription there and the backend's verification entitle its issues.
     */
    @Test
    fun aVerifiedSubscriptionEntitlesItsIssues() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindServices(app)
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).create().start().resume()
        val activity = controller!!.get()
        val manager = IssueManager.getInstance()!!
        // The store's own start-up requests end first: a price request meanwhile is answered busy.
        waitFor { StoreManager.instance!!.isInitialized && manager.productList.getProductItem(3, 0) != null
                && BillingManager.sUpdateListener == null && BillingManager.sBillingDetailsListener == null }
        assertFalse(manager.productList.getProductItem(3, 0)!!.isEntitled)

        // Posting this event makes the app show issue 3's preview inside the store fragment, which
        // is found below by its title tag.
        val event = IssuePreviewEvent()
        event.mProduct = manager.productList.getProductItem(3, 0)
        event.mOnlyThisProduct = true
        EventBus.getDefault().post(event)
        val fragments = activity.supportFragmentManager
        // The store fragment is tagged with the issues title string. Its preview sits in the
        // fragment's child fragment manager under the tag preview.
        val store = fragments.findFragmentByTag(activity.getString(R.string.issues_title))!!
        // The lookup is repeated on every call because the preview and its view may not exist yet
        // when polling starts.
        fun subscribe() = store.childFragmentManager.findFragmentByTag("preview")?.view
                ?.findViewById<View>(R.id.subscribe_button)
        waitFor { subscribe()?.visibility == View.VISIBLE }
        subscribe()!!.performClick()
        waitFor { fragments.findFragmentByTag("SubscriptionsFragment")?.view != null }
        val list = fragments.findFragmentByTag("SubscriptionsFragment")!!.requireView().findViewById<ListView>(R.id.subscriptions_list)
        // The price comes from the store (SubscriptionBillingListener).
        fun buyButton() = list.adapter.getView(0, null, list).findViewById<Button>(R.id.purchase_button)
        // Each poll builds a fresh row from the adapter, so the text shows the latest price the
        // adapter holds.
        waitFor { buyButton().text.toString() == "9.99" }
        val buy = buyButton()
        assertEquals("9.99", buy.text.toString())

        // The purchase is staged before the click, so the purchase flow returns this order, which
        // the backend lists as paid.
        BillingClient.setTestPurchase(Purchase("""{"orderId": "order-sub", "productId": "sub.ten",
            "purchaseToken": "tok-sub", "purchaseState": 1}""", "sig"))
        buy.performClick()
        // Issue 3 has no purchase of its own. It becomes entitled only through subscription 10's
        // issue list.
        waitFor { manager.productList.getProductItem(3, 0)!!.isEntitled }
        assertTrue(manager.productList.getProductItem(3, 0)!!.isEntitled)
    }

    /**
     * Restore purchases: the store menu's restore entry shows the restore dialog and the purchases
     * the store says the user owns, once the backend verifies them, entitle their issues; a
     * subscription the store no longer lists is deleted at the backend.
     */
    @Test
    fun restoringOwnedPurchasesEntitlesTheirIssues() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindServices(app)
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).create().start().resume()
        val activity = controller!!.get()
        val manager = IssueManager.getInstance()!!
        waitFor { StoreManager.instance!!.isInitialized && manager.productList.getProductItem(4, 0) != null
                && BillingManager.sUpdateListener == null }
        assertFalse(manager.productList.getProductItem(4, 0)!!.isEntitled)

        // Bought meanwhile (e.g. on another device): the store now lists them as owned.
        val owned = Purchase("""{"orderId": "order-owned", "productId": "issue.four",
            "purchaseToken": "tok-owned", "purchaseState": 1}""", "sig")
        // Both an issue purchase and the subscription are owned. One restore must therefore
        // entitle issue 4 directly and issue 3 through the subscription.
        BillingClient.setTestOwnedPurchases(listOf(owned, Purchase("""{"orderId": "order-sub", "productId": "sub.ten",
            "purchaseToken": "tok-sub", "purchaseState": 1}""", "sig")))

        // The restore is started through the options menu, as a user would start it.
        shadowOf(activity).clickMenuItem(R.id.restore)
        // The dialog shows at once and closes again as soon as the restore is done.
        activity.supportFragmentManager.executePendingTransactions()
        // executePendingTransactions above adds the dialog's fragment at once, so it can be found
        // before any idling.
        assertTrue(RestoreSubscriptionDialog.checkDialogExists(activity.supportFragmentManager))
        waitFor { manager.productList.getProductItem(4, 0)!!.isEntitled && manager.productList.getProductItem(3, 0)!!.isEntitled
                && !RestoreSubscriptionDialog.checkDialogExists(activity.supportFragmentManager) }
        assertTrue(manager.productList.getProductItem(4, 0)!!.isEntitled)
        assertTrue(manager.productList.getProductItem(3, 0)!!.isEntitled)

        // The store no longer lists the subscription: the app deletes it at the backend once, the
        // restore ends and the subscription's issue is no longer entitled.
        BillingClient.setTestOwnedPurchases(listOf(owned))
        // This is the second restore, now with only the issue purchase owned.
        shadowOf(activity).clickMenuItem(R.id.restore)
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(RestoreSubscriptionDialog.checkDialogExists(activity.supportFragmentManager))
        // server.received lists the requests recorded for a path. Waiting for both the delete and
        // the dialog's close ensures the restore has finished.
        waitFor { server.received("purchases/delete").isNotEmpty()
                && !RestoreSubscriptionDialog.checkDialogExists(activity.supportFragmentManager) }
        assertFalse(RestoreSubscriptionDialog.checkDialogExists(activity.supportFragmentManager))
        val deletes = server.received("purchases/delete")
        assertEquals(1, deletes.size)
        // The delete names the store's subscription id, sub.ten, in the request body, not the
        // backend id 10.
        assertEquals("sub.ten", deletes[0].getAsJsonObject("body").get("google_subscription_id").asString)
        // Entitlement is updated after the delete, so its change is awaited on its own.
        waitFor { !manager.productList.getProductItem(3, 0)!!.isEntitled }
        assertFalse(manager.productList.getProductItem(3, 0)!!.isEntitled)
    }
}
