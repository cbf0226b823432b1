package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.RSSFeedFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderSectionFragment
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import testhost.AppHost
import testhost.ShadowRetrofitPlatform
import java.io.File

/**
 * The start: WhiteLabelApplication, then the launcher activity, against the backend replacement
 * serving the catalogue that ships with it. Prints the texts of the first screen and writes it to
 * target/start-screen.png (README's start command runs this test).
 * The methods share one process, as app starts do: the issue list lives as long as the process, so
 * the start without a network runs first (methods run in name order) and each test ends its activity.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp", shadows = [ShadowRetrofitPlatform::class], instrumentedPackages = ["retrofit2"])
class WhiteLabelStartTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer
    private lateinit var data: File
    private var controller: ActivityController<WhiteLabelActivity>? = null

    @Before
    fun startBackend() {
        data = tmp.newFolder("catalogue")
        File("stubs/backend/catalogue").copyRecursively(data)
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stopBackend() {
        try {
            controller?.pause()?.stop()?.destroy()
        } finally {
            server.stop()
        }
    }

    /** Starts the app's services and its launcher activity, as the launcher does. */
    private fun launch(): WhiteLabelActivity {
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup()
        return controller!!.get()
    }

    private fun shownTexts(activity: WhiteLabelActivity): List<String> {
        val shown = mutableListOf<String>()
        texts(activity.window.decorView, shown)
        return shown
    }

    private fun drawerTitles(activity: WhiteLabelActivity): List<String> {
        val adapter = (activity.mDrawerList.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until adapter.count).map { (adapter.getItem(it) as Triple<*, *, *>).second as String }
    }

    private fun tabTitles(activity: WhiteLabelActivity): List<String> {
        val pager = activity.storeLibraryFragment!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        return (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }
    }

    /** Taps the drawer entry with the given title; returns the screen then shown under that title. */
    private fun openFromDrawer(activity: WhiteLabelActivity, title: String): androidx.fragment.app.Fragment? {
        val position = drawerTitles(activity).indexOf(title) + 1
        val row = activity.mDrawerList.adapter.getView(position, null, activity.mDrawerList)
        activity.mDrawerList.performItemClick(row, position, position.toLong())
        AppHost.idle(300)
        return activity.supportFragmentManager.findFragmentByTag(title)
    }

    @Test
    fun catalogueWaitsForTheNetworkAndLoadsWhenItReturns() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        val activity = launch()
        AppHost.idle(1000)
        val pending = activity.findViewById<View>(R.id.issue_connection_pending_frame)
        assertTrue("pending-connection view shown", pending != null && pending.isShown)
        assertFalse("no issue without a network: ${shownTexts(activity)}", shownTexts(activity).contains("Spring Issue"))

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val titles = listOf("Spring Issue", "Summer Issue", "Autumn Issue", "Winter Guide", "City Grid")
        AppHost.idleUntil(15000) { shownTexts(activity).containsAll(titles) }
        assertTrue("catalogue after the network returned: ${shownTexts(activity)}", shownTexts(activity).containsAll(titles))
        assertFalse("pending-connection view gone", activity.findViewById<View>(R.id.issue_connection_pending_frame).isShown)
    }

    @Test
    fun configFlagsTurnScreensOnAndOff() {
        // All flags off (the backend's default config): the issue tabs, no RSS, Live or My Account.
        var activity = launch()
        AppHost.idleUntil(10000) { activity.progressDialog?.isShowing == false }
        assertTrue(activity.storeLibraryFragment is IssuesFragment)
        AppHost.idleUntil(5000) { tabTitles(activity).size > 3 }
        assertEquals(listOf("All", "My issues", "Downloaded", "News", "Travel"), tabTitles(activity))
        var drawer = drawerTitles(activity)
        for (title in listOf("RSS Feed", "Live", "My Account")) assertFalse("$title in $drawer", drawer.contains(title))
        controller!!.pause().stop().destroy()

        // All flags on: library folders instead of the issue tabs, and the three drawer screens.
        File(data, "config.json").writeText("""{"folder_section": {"enabled": true},
            "rss_feed": {"enabled": true, "feed_url": "http://127.0.0.1:8089/files/feed.xml"},
            "live_windows": [{"name": "Studio", "live_url": "http://127.0.0.1:8089/files/live.html"}],
            "subscription_api": {"state": "active", "promotion": {"message": "", "code": ""},
              "my_account_view": {"initial_launch": false, "url": "http://127.0.0.1:8089/v5/my_account"}}}""")
        activity = launch()
        AppHost.idleUntil(10000) { activity.progressDialog?.isShowing == false }
        AppHost.idle(500)
        assertTrue(activity.storeLibraryFragment is LibraryFolderSectionFragment)
        assertEquals(listOf("Library", "Downloaded"), tabTitles(activity))
        drawer = drawerTitles(activity)
        for (title in listOf("RSS Feed", "Live", "My Account")) assertTrue("$title in $drawer", drawer.contains(title))
        assertTrue(openFromDrawer(activity, "RSS Feed") is RSSFeedFragment)
        assertTrue(openFromDrawer(activity, "Live") is LiveFragment)
        assertTrue(openFromDrawer(activity, "My Account") is MyAccountFragment)
    }

    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun firstScreenShowsTheCatalogue() {
        val activity = launch()
        val decor = activity.window.decorView
        val titles = listOf("Spring Issue", "Summer Issue", "Autumn Issue", "Winter Guide", "City Grid")
        val shown = mutableListOf<String>()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end && !shown.containsAll(titles)) {
            AppHost.idle(200)
            shown.clear()
            texts(decor, shown)
        }
        println("First screen shows:\n  " + shown.joinToString("\n  "))
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        for (title in titles) {
            assertTrue("$title shown in $shown", shown.contains(title))
        }
        assertTrue(activity.supportActionBar!!.isShowing)
        assertTrue(decor.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
    }
}
