/*
 * Each test starts a local backend whose data folder holds one paid issue, 2, and a check_access
 * answer that stays revoked until the first test rewrites it. The test object subscribes itself to
 * EventBus and records each PurchaseProductEvent, so a purchase can be observed without a store.
 * The tests give Robolectric a device id, bind the services, build an activity and poll with
 * waitFor. Two of them switch brand flags through the BrandFlags shadow, whose static set the
 * teardown clears.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import backend.BackendServer
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testhost.AppHost
import testhost.ShadowRetrofitPlatform
import java.io.File
import java.time.Duration

/**
 * The access check before a purchase (CheckUserAccessSingleton, config/check_access at the
 * backend): revoked access shows the web login dialog instead of buying, and the dialog's web
 * client stores the session of the login redirect; granted access goes on to the purchase.
 * Also the way out (log out from the store menu) and the single-issue app's licence check.
 */
@RunWith(RobolectricTestRunner::class)
class AccessCheckLoginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer
    private lateinit var data: File
    /**
     * Filled by onEvent while this test object is registered on the default bus.
     */
    private val purchases = mutableListOf<PurchaseProductEvent>()

    @Before
    fun startBackend() {
        data = tmp.newFolder("backend-data")
        File(data, "issues.json").writeText("""[{"id": 2, "title": "Paid", "content_type": "mib", "mib_id": 5,
            "product_identifiers": {"google": "issue.two"}}]""")
        // Starts revoked; the first test rewrites this file to false partway through, and its
        // second check sees the new answer.
        File(data, "check_access.json").writeText("""{"access_revoked": true}""")
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stop() {
        // The flag set is static, so it is cleared here or later tests would inherit this test's
        // brand switches.
        BrandFlags.on.clear()
        server.stop()
    }

    /**
     * The EventBus handler, found by its onEvent name; it is called only while this object is
     * registered.
     */
    fun onEvent(event: PurchaseProductEvent) {
        purchases.add(event)
    }

    /**
     * Idles 40 ms per pass for up to 15000 ms and returns without failing on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) AppHost.idle(40)
    }

    @Test
    fun revokedAccessAsksForLoginAndGrantedAccessBuys() {
        val app = RuntimeEnvironment.getApplication()
        // A device always has an ANDROID_ID; Robolectric's is unset.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        AppHost.bindServices(app)
        // Taken through create and start only; the activity is not resumed for this test.
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).create().start().get()
        val manager = IssueManager.getInstance()!!
        // Issue 2 appears once the library has loaded from the backend.
        waitFor { manager.productList.getProductItem(2, 0) != null }
        val product = manager.productList.getProductItem(2, 0)!!
        // Registered after setup, so only purchases caused by the checks below are recorded.
        EventBus.getDefault().register(this)

        // The first check, answered as revoked.
        CheckUserAccessSingleton.getInstance().checkAccess(activity, product, null, 5)
        val fragments = activity.supportFragmentManager
        // The check's answer (on the network thread) shows the dialog, then drops its listener:
        // one still held would also take the next check's answer and buy twice.
        waitFor { fragments.findFragmentByTag(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)?.view != null
                && FulfillmentService.getService()!!.mCheckAccessReceivedListeners.isEmpty() }
        val dialog = fragments.findFragmentByTag(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)
        assertNotNull(dialog)
        assertTrue(purchases.isEmpty())

        // The web client is reached through the WebView's shadow and handed the login redirect
        // directly.
        val webView = dialog!!.requireView().findViewById<WebView>(R.id.login_dialog_webview)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
                "mibapp://initialpage/login/?session_token=abc123&user_role=Gold")
        // A new LoginPreferences reads back what the web client stored.
        val login = LoginPreferences(activity)
        assertEquals("abc123", login.sessionToken)
        assertEquals("Gold", login.userRole)

        File(data, "check_access.json").writeText("""{"access_revoked": false}""")
        CheckUserAccessSingleton.getInstance().checkAccess(activity, product, null, 5)
        // The second check, now granted. A purchase for issue 2 is expected, and single() also
        // fails if it was bought twice.
        waitFor { purchases.isNotEmpty() }
        assertEquals(2L, purchases.single().mProduct!!.id)
        EventBus.getDefault().unregister(this)
    }

    /**
     * A Google single-issue app checks its Play licence on start; the licence server refuses, so
     * the expansion download is refused (the app's failure dialog) and the issue is not opened.
     */
    @Test
    @Config(shadows = [BrandFlags::class])
    fun aRefusedLicenceKeepsTheSingleIssueClosed() {
        // Turns on is_single_issue_app_google through the BrandFlags shadow for this test only.
        BrandFlags.on.add(R.bool.is_single_issue_app_google)
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        AppHost.bindServices(app)
        // Taken through resume, so the activity's start-up work runs.
        val activity = Robolectric.buildActivity(SingleIssueActivity::class.java).create().start().resume().get()
        // Looks for a shown AlertDialog titled with the store-download-failed string.
        fun refusal() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .firstOrNull { shadowOf(it).title == activity.getString(R.string.store_download_failed) }
        waitFor { refusal() != null }
        assertTrue(refusal()!!.isShowing)
        // No ContentFragment means the issue was never opened.
        assertTrue(activity.supportFragmentManager.fragments.none { it is ContentFragment })
    }

    /**
     * Log out from the store menu (a brand with the initial login page, logout type 1 in the
     * config): the entry shows also when the config arrives after the store is shown (the device
     * comes online then); the downloaded issues are deleted, the session is cleared and the
     * login dialog shows.
     */
    @Test
    @Config(shadows = [BrandFlags::class, ShadowRetrofitPlatform::class], instrumentedPackages = ["retrofit2"])
    fun logoutDeletesLocalIssuesClearsTheSessionAndAsksForLogin() {
        BrandFlags.on.add(R.bool.app_enable_initial_page)
        // Logout enabled with logout_type 1, which is served once the device is online.
        File(data, "config.json").writeText("""{"logout": {"enabled": true, "logout_type": 1}}""")
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // A stored session, which the logout must clear.
        LoginPreferences(app).saveSessionToken("abc123")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The real active network is kept aside and then removed, so the store shows before any
        // config can arrive.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        AppHost.bindServices(app)
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        val store = activity.getString(R.string.issues_title)
        waitFor { activity.supportFragmentManager.findFragmentByTag(store)?.view != null }
        // Restoring the network and sending CONNECTIVITY_ACTION brings the device online after the
        // store is shown.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val manager = IssueManager.getInstance()!!
        // The issue as this run's library lists it (in this run's storage).
        val storage = FulfillmentService.getService()!!.storagePath!!
        waitFor { manager.productList.getProductItem(2, 0)?.issueDirectory?.startsWith(storage) == true }
        val issue = File(manager.productList.getProductItem(2, 0)!!.issueDirectory!!)
        // Writing index.html creates the issue folder, whose removal below shows the logout
        // deleted downloaded issues.
        File(issue, "index.html").apply { parentFile!!.mkdirs() }.writeText("<html/>")
        // The issue must count as local before logout, or the deletion check would show nothing.
        assertTrue(manager.localProducts!!.isNotEmpty())
        // The toolbar builds its menu on the next frame.
        fun logoutShown(): Boolean {
            // Advances the main looper's clock by 20 ms, so the pending frame that builds the menu
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            return activity.mToolbar!!.menu.findItem(R.id.logout_user)?.isVisible == true
        }
        waitFor { logoutShown() }
        assertTrue(logoutShown())

        shadowOf(activity).clickMenuItem(R.id.logout_user)
        val fragments = activity.supportFragmentManager
        // The dialog and the folder's removal are awaited together, since either may come first.
        waitFor { fragments.findFragmentByTag(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG) != null && !issue.exists() }
        assertNotNull(fragments.findFragmentByTag(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG))
        // The token reads null from a fresh LoginPreferences after logout.
        assertEquals(null, LoginPreferences(app).sessionToken)
        assertFalse(issue.exists())
    }
}
