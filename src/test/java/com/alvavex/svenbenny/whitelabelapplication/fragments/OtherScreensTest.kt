/*
 * Exercises the drawer's other screens under Robolectric: About, My Account, the live windows, the
 * RSS feed, Help and Archive, along with the subscription popup and the store menu. Each test
 * starts a local backend over a temp folder that holds only the files it needs, such as
 * config.json, a feed or issues.json. It then binds the app's services and launches
 * WhiteLabelActivity. launchWith and the two open helpers factor out that setup and the screen
 * switch: a SwitchFragmentEvent is posted with a screen's title, and the fragment is then found
 * under that title as its tag. Web-based screens are checked through the WebView shadow's last
 * loaded url, and through direct calls to their WebViewClient's shouldOverrideUrlLoading. Backends
 * are stopped in the After method.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testhost.AppHost
import android.content.DialogInterface
import android.widget.AbsListView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.junit.Assert.assertNull

/** The drawer's other screens open through SwitchFragmentEvent; the RSS feed reads the feed the config names. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {

    /**
     * A fresh folder per test; launchWith relies on it being empty.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Holds the backend of the running test, so the After method can stop it.
     */
    private var server: BackendServer? = null

    @After
    fun stop() {
        // The ?. skips the stop if the test failed before starting a backend.
        server?.stop()
    }

    @Test
    fun drawerScreensOpen() {
        val data = tmp.newFolder("data")
        // The backend serves the data folder, so files/feed.xml here is the path the config's
        // feed_url asks for.
        File(data, "files").mkdirs()
        File(data, "files/feed.xml").writeText("""<?xml version="1.0"?><rss version="2.0"><channel><title>Feed</title>
            <item><title>First</title><link>http://example.com/1</link><description>One</description></item>
            <item><title>Second</title><link>http://example.com/2</link><description>Two</description></item>
            </channel></rss>""")
        // The feed and both live urls point at the local backend. Only the url each live view
        // requests is checked, so the two live pages are not written.
        File(data, "config.json").writeText("""{"rss_feed": {"enabled": true, "feed_url": "http://127.0.0.1:8089/files/feed.xml"},
            "live_windows": [{"name": "Studio", "live_url": "http://127.0.0.1:8089/files/live.html", "tag_name": "Live"},
              {"name": "Stage", "live_url": "http://127.0.0.1:8089/files/stage.html", "tag_name": "Live"}]}""")
        server = AppHost.startBackend(data)
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        // isShowing == false is not true while the dialog is still null, so this waits for a
        // dialog to exist and then close.
        AppHost.idleUntil(15000) { activity.progressDialog?.isShowing == false }
        // the drawer opens and closes over the store, whose screens lie on no back stack
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false)
        activity.mDrawerLayout.closeDrawer(GravityCompat.START, false)
        AppHost.idle(300)
        assertFalse(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START))

        // Unlike the class-level open, this asserts that the fragment exists and is visible, using
        // the title as the failure message.
        fun open(title: String): Fragment {
            EventBus.getDefault().post(SwitchFragmentEvent(title))
            AppHost.idle(300)
            val fragment = activity.supportFragmentManager.findFragmentByTag(title)
            assertNotNull(title, fragment)
            assertTrue(title, fragment!!.isVisible)
            return fragment
        }

        val about = open(activity.getString(R.string.about_title))
        // a tap where the Licences button shows
        AppHost.tap(activity, about.requireView().findViewById<Button>(R.id.license_button))
        // The Licences button adds a dialog fragment under this tag.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("licenseDialogFragment"))

        // Leaves the store for My Account, so each live item below must replace a screen other
        // than the store.
        open(activity.getString(R.string.myaccount_title))
        // each live window has a drawer item of its own, opening its own url
        val drawer = activity.mDrawerList
        for ((name, url) in listOf("Studio" to "live.html", "Stage" to "stage.html")) {
            // Each drawer item is a Triple whose second value is its title; the search starts at
            // position 1 and takes the first item whose title matches the window's name.
            val position = (1 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as Triple<*, *, *>).second == name }
            // The position is passed as the item id as well.
            drawer.performItemClick(drawer.adapter.getView(position, null, drawer), position, position.toLong())
            AppHost.idle(300)
            // A live fragment is tagged by its window's name, so the two windows get separate
            // fragments.
            val live = activity.supportFragmentManager.findFragmentByTag(name) as LiveFragment
            assertTrue(name, live.isVisible)
            // Studio must load live.html and Stage must load stage.html, each from its own config
            // entry.
            assertEquals("http://127.0.0.1:8089/files/$url", shadowOf(live.requireView().findViewById<WebView>(R.id.live_webview)).lastLoadedUrl)
        }

        val rss = open(activity.getString(R.string.rss_feed_title))
        val list = rss.requireView().findViewById<RecyclerView>(R.id.rss_feed_recycler_view)
        // The adapter is set only once the feed has been read, so its presence marks the load as
        // done; the feed holds two items.
        AppHost.idleUntil(10000) { list.adapter != null }
        assertEquals(2, list.adapter!!.itemCount)

        // The popup event adds the subscriptions fragment under this tag.
        EventBus.getDefault().post(SubscriptionPopupEvent())
        AppHost.idle(300)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SubscriptionsFragment"))
    }

    @Test
    fun helpScreenShowsTheHelpIssueFromAssets() {
        // The backend gets an empty folder: Help takes its issue from the app's assets, not from
        // the backend.
        server = AppHost.startBackend(tmp.newFolder("data"))
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        val title = activity.getString(R.string.help_title)
        EventBus.getDefault().post(SwitchFragmentEvent(title))
        AppHost.idle(300)
        val root = activity.supportFragmentManager.findFragmentByTag(title)!!.requireView() as ViewGroup
        // Waits for both conditions together: the progress view gone and issue.xml extracted into
        // files/demo.
        AppHost.idleUntil(15000) { root.findViewById<View>(R.id.progress_container).visibility == View.GONE && File(activity.filesDir, "demo/demo_1280_800_160/issue.xml").isFile }
        // copied from assets/demo, extracted beside the copy and shown by MIBKit
        assertTrue(File(activity.filesDir, "demo/demo_1280_800_160/issue.xml").isFile)
        assertEquals(View.GONE, root.findViewById<View>(R.id.progress_container).visibility)
        // the issue view MIBKit made is added after the progress container
        assertTrue(root.childCount > 1)
    }

    /**
     * Shared setup for the tests below. TemporaryFolder.newFolder throws if the folder already
     * exists, so a test may call this only once.
     */
    private fun launchWith(config: String): WhiteLabelActivity {
        // a device has an ANDROID_ID; Robolectric's is unset
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
                android.provider.Settings.Secure.ANDROID_ID, "dev-1")
        // Writes the given config as the backend's config.json.
        val data = tmp.newFolder("data")
        File(data, "config.json").writeText(config)
        server = AppHost.startBackend(data)
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        // As in the drawer test, this waits until a progress dialog has been shown and closed.
        AppHost.idleUntil(15000) { activity.progressDialog?.isShowing == false }
        return activity
    }

    /**
     * Does no checks; the !! fails the test if no fragment carries the title as its tag.
     */
    private fun open(activity: WhiteLabelActivity, title: String): Fragment {
        EventBus.getDefault().post(SwitchFragmentEvent(title))
        AppHost.idle(300)
        return activity.supportFragmentManager.findFragmentByTag(title)!!
    }

    /** My Account loads the config's account page with session and device; its login/submit/logout/close links act as the code sets out. */
    @Test
    fun myAccountLoadsTheAccountPageAndHandlesItsLinks() {
        // The config holds the account page's url and initial_launch set to true.
        val activity = launchWith("""{"subscription_api": {"state": "active", "promotion": {"message": "", "code": ""},
            "my_account_view": {"initial_launch": true, "url": "http://127.0.0.1:8089/files/account.html"}}}""")
        val title = activity.getString(R.string.myaccount_title)
        val issues = activity.getString(R.string.issues_title)
        // Read once; the login and logout steps below are checked through its sessionToken.
        val service = FulfillmentService.service!!
        // Opens My Account again before each link and looks up its web view anew, because login
        // and close leave the screen.
        fun link(url: String): Boolean {
            val web = open(activity, title).requireView().findViewById<WebView>(R.id.myaccount_webview)
            val handled = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
            AppHost.idle(300)
            return handled
        }

        val web = open(activity, title).requireView().findViewById<WebView>(R.id.myaccount_webview)
        val page = shadowOf(web).lastLoadedUrl
        // The page is loaded with a query string appended to the configured url.
        assertTrue(page, page.startsWith("http://127.0.0.1:8089/files/account.html?"))
        val query = Uri.parse(page)
        // hardware_id is the ANDROID_ID that launchWith stored, and initial_launch true is sent as
        // "1".
        assertEquals("dev-1", query.getQueryParameter("hardware_id"))
        assertEquals(activity.getString(R.string.brand_id), query.getQueryParameter("brand_id"))
        assertEquals("1", query.getQueryParameter("initial_launch"))

        // A login link stores the token from its last path segment (tok-42) and returns to the
        // store screen.
        assertTrue(link("alvavex://myaccountview/login/tok-42"))
        assertEquals("tok-42", service.sessionToken)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(issues)!!.isVisible)
        // The ?: treats a removed My Account fragment the same as a hidden one.
        assertFalse(activity.supportFragmentManager.findFragmentByTag(title)?.isVisible ?: false)

        // submit reloads the account page with the promo code under the stored session
        assertTrue(link("alvavex://myaccountview/submit/PROMO7"))
        // Read from a freshly opened My Account screen, because the submit link reloads its page.
        val submitted = Uri.parse(shadowOf(open(activity, title).requireView().findViewById<WebView>(R.id.myaccount_webview)).lastLoadedUrl)
        assertEquals("PROMO7", submitted.getQueryParameter("code"))
        assertEquals("tok-42", submitted.getQueryParameter("session_token"))

        // The result is not checked here; the effect is, through the cleared token and the store
        // screen.
        link("alvavex://myaccountview/logout")
        assertNull(service.sessionToken)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(issues)!!.isVisible)

        // Close returns true and shows the store screen again.
        assertTrue(link("alvavex://myaccountview/close"))
        assertTrue(activity.supportFragmentManager.findFragmentByTag(issues)!!.isVisible)
        assertFalse(activity.supportFragmentManager.findFragmentByTag(title)?.isVisible ?: false)
    }

    /** About shows the build number and the device id the backend calls know this device by. */
    @Test
    fun aboutShowsBuildNumberAndDeviceId() {
        // An empty config is enough for About.
        val activity = launchWith("{}")
        val about = open(activity, activity.getString(R.string.about_title)).requireView()
        assertEquals("Build 1", about.findViewById<android.widget.TextView>(R.id.build_no).text.toString())
        // The device id shown is the ANDROID_ID that launchWith stored.
        assertEquals("dev-1", about.findViewById<android.widget.TextView>(R.id.device_id).text.toString())
    }

    /** Manage subscriptions: the store menu's entry opens the store's subscription page. */
    @Test
    fun manageSubscriptionsOpensTheStoresSubscriptionPage() {
        val activity = launchWith("{}")
        // clickMenuItem runs the activity's own options-item handling; nextStartedActivity returns
        // the intent it started.
        shadowOf(activity).clickMenuItem(R.id.manage_subscriptions)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The started intent views the store's subscription page.
        assertEquals("https://play.google.com/store/account/subscriptions", started.dataString)
    }

    /** Live loads its window's url; app links it intercepts go out (tel:), web links stay in the web view. */
    @Test
    fun liveLoadsTheWindowUrlAndHandsOnLinks() {
        // a live window's drawer item is titled by its name
        val activity = launchWith("""{"live_windows": [{"name": "Studio", "live_url": "http://127.0.0.1:8089/files/live.html"}]}""")
        // A live window's fragment is found by its name as the tag.
        val live = open(activity, "Studio")
        assertTrue(live is LiveFragment)
        val web = live.requireView().findViewById<WebView>(R.id.live_webview)
        assertEquals("http://127.0.0.1:8089/files/live.html", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // A true result means the client handles the tel: link itself; it starts a view intent,
        // which shows up on the application's shadow.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:5551234", started.dataString)
        // A web link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/files/next.html"))
    }

    /** Archive: the All tab's Archive button lists the issue already downloaded; deleting it there removes its files. */
    @Test
    fun archiveRemovesADownloadedIssue() {
        // A fresh process: the manager singleton of an earlier test holds its services.
        IssueManager::class.java.getDeclaredField("sManager").apply { isAccessible = true }.set(null, null)
        val data = tmp.newFolder("data")
        // Issue 1 is free and carries mib_id 3; the mib_id.txt written below holds the same 3.
        File(data, "issues.json").writeText("""[{"id": 1, "title": "Free", "content_type": "mib", "mib_id": 3, "free": true, "product_identifiers": {"google": "issue_1"}}]""")
        server = AppHost.startBackend(data)
        val app = RuntimeEnvironment.getApplication()
        // Downloaded in an earlier run: the stored state, and the files the download left in the issue's folder.
        app.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, 0).edit().putInt("1", ProductInfo.STATE_READY).commit()
        // The services are bound after the stored state is written, so the first load sees issue 1
        // as ready.
        AppHost.bindServices(app)
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        val manager = IssueManager.getInstance()!!
        val storage = FulfillmentService.getService()!!.storagePath!!
        // Waits until issue 1's folder lies under the fulfillment service's storage path, meaning
        // the product has been loaded with that service's storage.
        AppHost.idleUntil(15000) { manager.productList.getProductItem(1, 0)?.issueDirectory?.startsWith(storage) == true }
        val product = manager.productList.getProductItem(1, 0)!!
        val dir = File(product.issueDirectory!!)
        // Builds a minimal issue tree: issue.xml links vertical v1, and v1 has its xml, a
        // thumbnails folder and a .downloaded marker.
        File(dir, "verticals/v1/thumbnails").mkdirs()
        File(dir, "issue.xml").writeText("<issue><verticals><vertical link=\"v1\"/></verticals></issue>")
        File(dir, "verticals/v1/vertical.xml").writeText("<vertical/>")
        File(dir, "verticals/v1/.downloaded").createNewFile()
        File(dir, "mib_id.txt").writeText("3")
        // The stored preference has made the product ready before the archive is opened.
        assertEquals(ProductInfo.STATE_READY, product.state)

        // The Archive button on the featured content opens the Archive screen.
        activity.findViewById<View>(R.id.featured_content_archive_button).performClick()
        AppHost.idle(300)
        val archive = activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.archive_title))!!
        val list = archive.requireView().findViewById<AbsListView>(R.id.archive_list)
        // Issue 1 is the only downloaded issue, so the list holds one entry.
        assertEquals(1, list.adapter.count)
        // Selects the entry first, so the delete menu item acts on it; the positive button then
        // confirms the dialog.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0L)
        shadowOf(activity).clickMenuItem(R.id.delete)
        AppHost.idle(200)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion finishes after the confirm returns, so the test polls for the folder to
        // disappear.
        AppHost.idleUntil(10000) { !dir.exists() }
        assertFalse(dir.exists())
        // The product goes back to the state from which it can be downloaded again.
        assertEquals(ProductInfo.STATE_READY_TO_DOWNLOAD, product.state)
        // After the delete, no fragment is left under the archive's title.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.archive_title)) == null)
    }

}
