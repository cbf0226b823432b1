/*
 * Starts WhiteLabelActivity against a local backend that serves a copy of the stub catalogue, then
 * reads the screen as a user sees it: visible texts, drawer entries, store tabs and grid contents.
 * startBackend copies the catalogue into a fresh folder for each test, so a test can rewrite
 * config.json, library.json or folders.json before it launches. stopBackend always closes the
 * activity before it stops the server. launch, close, openFromDrawer and pick act through the
 * app's own entry points, while the read helpers only walk views and adapters. The helpers reach
 * the app through members such as mDrawerList, storeLibraryFragment and mFilteredData, so these
 * must stay accessible to the tests.
 */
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
import com.alvavex.svenbenny.billingmanager.BillingManager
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
import android.net.Uri
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.BaseIssueGridViewFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderViewAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import org.robolectric.shadows.ShadowDialog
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
    /**
     * launch sets this and close reuses it. A test that launches twice closes the first activity
     * before launch replaces it.
     */
    private var controller: ActivityController<WhiteLabelActivity>? = null

    @Before
    fun startBackend() {
        data = tmp.newFolder("catalogue")
        // The path is relative, so the test must run with the project directory as its working
        // directory.
        File("stubs/backend/catalogue").copyRecursively(data)
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stopBackend() {
        // Because of finally, the server stops even when closing the activity throws, which leaves
        // the port free for the next test.
        try {
            close()
        } finally {
            server.stop()
        }
    }

    /** The user leaves the app; it is destroyed once the store's billing requests have ended. */
    private fun close() {
        controller?.pause()?.stop()
        // This wait sits between stop and destroy, so billing requests started by the launch end
        // while the activity still exists. After 15 s it gives up without failing, and destroy
        // runs anyway.
        AppHost.idleUntil(15000) { BillingManager.sUpdateListener == null && BillingManager.sBillingDetailsListener == null }
        controller?.destroy()
    }

    /** Starts the app's services and its launcher activity, as the launcher does. */
    private fun launch(): WhiteLabelActivity {
        // The services are bound before the activity is built, so they already exist when it is
        // created.
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        // Robolectric's setup() runs create, start, postCreate, resume and visible, so the views
        // are attached and laid out.
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup()
        return controller!!.get()
    }

    private fun shownTexts(activity: WhiteLabelActivity): List<String> {
        val shown = mutableListOf<String>()
        // Texts are collected from the activity's decor view only, so dialogs, which have windows
        // of their own, are not included.
        texts(activity.window.decorView, shown)
        return shown
    }

    private fun drawerTitles(activity: WhiteLabelActivity): List<String> {
        // The drawer list has header views, so its adapter is wrapped. The wrapped adapter's items
        // are Triples whose second value is the title.
        val adapter = (activity.mDrawerList.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until adapter.count).map { (adapter.getItem(it) as Triple<*, *, *>).second as String }
    }

    private fun tabTitles(activity: WhiteLabelActivity): List<String> {
        // This reads the ViewPager with id viewPager from whichever store fragment is shown,
        // whether the issue tabs or the library folders.
        val pager = activity.storeLibraryFragment!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        return (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }
    }

    /** Taps the drawer entry with the given title; returns the screen then shown under that title. */
    private fun openFromDrawer(activity: WhiteLabelActivity, title: String): androidx.fragment.app.Fragment? {
        // The + 1 steps over a header row that comes before the wrapped items. A title that is
        // missing gives indexOf -1, so position 0, the header, is tapped.
        val position = drawerTitles(activity).indexOf(title) + 1
        val row = activity.mDrawerList.adapter.getView(position, null, activity.mDrawerList)
        activity.mDrawerList.performItemClick(row, position, position.toLong())
        AppHost.idle(300)
        // Drawer screens are tagged with their title, so the result is null if the tap put nothing
        // under that tag.
        return activity.supportFragmentManager.findFragmentByTag(title)
    }

    @Test
    fun catalogueWaitsForTheNetworkAndLoadsWhenItReturns() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With a null active network, the device looks offline from the first moment of the
        // launch.
        connectivity.setActiveNetworkInfo(null)
        val activity = launch()
        AppHost.idle(1000)
        val pending = activity.findViewById<View>(R.id.issue_connection_pending_frame)
        assertTrue("pending-connection view shown", pending != null && pending.isShown)
        assertFalse("no issue without a network: ${shownTexts(activity)}", shownTexts(activity).contains("Spring Issue"))

        // A connected Wi-Fi network alone is not enough; the app reacts only when the connectivity
        // broadcast below arrives.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // These are the five issue titles of the stub catalogue, the same ones
        // firstScreenShowsTheCatalogue expects.
        val titles = listOf("Spring Issue", "Summer Issue", "Autumn Issue", "Winter Guide", "City Grid")
        AppHost.idleUntil(15000) { shownTexts(activity).containsAll(titles)
                && activity.findViewById<View>(R.id.issue_connection_pending_frame)?.isShown == false }
        assertTrue("catalogue after the network returned: ${shownTexts(activity)}", shownTexts(activity).containsAll(titles))
        assertFalse("pending-connection view gone", activity.findViewById<View>(R.id.issue_connection_pending_frame).isShown)
    }

    @Test
    fun configFlagsTurnScreensOnAndOff() {
        // All flags off (the backend's default config): the issue tabs, no RSS, Live or My Account.
        var activity = launch()
        // A null dialog gives null == false, which is false, so polling continues until the dialog
        // exists and has been hidden.
        AppHost.idleUntil(10000) { activity.progressDialog?.isShowing == false }
        assertTrue(activity.storeLibraryFragment is IssuesFragment)
        // More than three tabs means the backend's categories, News and Travel below, have been
        // added after the first three tabs.
        AppHost.idleUntil(15000) { tabTitles(activity).size > 3 }
        assertEquals(listOf("All", "My issues", "Downloaded", "News", "Travel"), tabTitles(activity))
        var drawer = drawerTitles(activity)
        for (title in listOf("RSS Feed", "Studio", "My Account")) assertFalse("$title in $drawer", drawer.contains(title))
        // The first activity is closed before the config file changes, so the second launch
        // fetches the new config on a fresh start.
        close()

        // All flags on: library folders instead of the issue tabs, and the three drawer screens.
        File(data, "config.json").writeText("""{"folder_section": {"enabled": true},
            "rss_feed": {"enabled": true, "feed_url": "http://127.0.0.1:8089/files/feed.xml"},
            "live_windows": [{"name": "Studio", "live_url": "http://127.0.0.1:8089/files/live.html"}],
            "subscription_api": {"state": "active", "promotion": {"message": "", "code": ""},
              "my_account_view": {"initial_launch": false, "url": "http://127.0.0.1:8089/v5/my_account"}}}""")
        // The process and its singletons carry over from the first launch; only the served config
        // differs.
        activity = launch()
        AppHost.idleUntil(10000) { activity.progressDialog?.isShowing == false }
        // The extra idle lets the folder section replace the issue tabs after the dialog hides.
        AppHost.idle(500)
        assertTrue(activity.storeLibraryFragment is LibraryFolderSectionFragment)
        assertEquals(listOf("Library", "Downloaded"), tabTitles(activity))
        drawer = drawerTitles(activity)
        for (title in listOf("RSS Feed", "Studio", "My Account")) assertTrue("$title in $drawer", drawer.contains(title))
        // Each tap replaces the previous drawer screen, and the check looks at the fragment found
        // under that screen's title.
        assertTrue(openFromDrawer(activity, "RSS Feed") is RSSFeedFragment)
        assertTrue(openFromDrawer(activity, "Studio") is LiveFragment)
        assertTrue(openFromDrawer(activity, "My Account") is MyAccountFragment)
    }

    /**
     * The walk is depth-first. A view that is not VISIBLE is skipped together with all its
     * children, and blank texts are ignored, so the list holds only text a user could read.
     */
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
        // The screen is re-read every 200 ms for up to 20 s, stopping as soon as every title is
        // present. On timeout, the partial list is printed and the asserts below fail with it.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end && !shown.containsAll(titles)) {
            AppHost.idle(200)
            shown.clear()
            texts(decor, shown)
        }
        println("First screen shows:\n  " + shown.joinToString("\n  "))
        // The bitmap is sized by the decor's layout, which follows the w800dp-h1280dp qualifiers.
        // NATIVE graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        // The PNG is written under target relative to the working directory, replacing the
        // previous run's file.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        for (title in titles) {
            assertTrue("$title shown in $shown", shown.contains(title))
        }
        assertTrue(activity.supportActionBar!!.isShowing)
        // Besides the titles, the action bar and the drawer layout must be part of the first
        // screen.
        assertTrue(decor.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
    }

    /** Titles the given store tab's grid shows. */
    private fun gridTitles(activity: WhiteLabelActivity, tab: Int): List<String?> {
        val pager = activity.storeLibraryFragment!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        // getItem gives the page fragment for the tab. mFilteredData holds the items its grid
        // shows after search and picker filters.
        val page = (pager.adapter as com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter).getItem(tab) as BaseIssueGridViewFragment<*>
        return page.mAdapter!!.mFilteredData.map { it.title }
    }

    @Test
    fun shareButtonOfThePreviewSharesTheCoverThroughTheFileProvider() {
        // a banner may carry keys that the app does not read
        val library = File(data, "library.json")
        // A title key is inserted before every link key in library.json, so each banner must still
        // be parsed with one extra key.
        library.writeText(library.readText().replace("\"link\"", "\"title\": \"Summer\", \"link\""))
        val activity = launch()
        // The Summer Issue cover view appearing means the grid has been built.
        AppHost.idleUntil(20000) { AppHost.inItem(activity.window.decorView, "Summer Issue", R.id.image) != null }
        val product = IssueManager.getInstance()!!.productList.filteredData.first { it.title == "Summer Issue" }
        // The share attaches the cover file, so the test waits until the image loader has the
        // cover in its disk cache.
        AppHost.idleUntil(10000) { ImageLoader.getInstance().diskCache.get(product.coverUrl)?.exists() == true }
        // The catalogue's banner links to internal://issue/102: a tap opens that issue's preview.
        val banner = activity.storeLibraryFragment!!.requireView().findViewById<ViewPager>(R.id.bannerView)
        // The banner is tapped only once it is shown and has at least one page view.
        AppHost.idleUntil(10000) { banner.isShown && banner.childCount > 0 }
        AppHost.tap(activity, banner)
        AppHost.idleUntil(5000) { activity.supportFragmentManager.findFragmentByTag("preview") != null }
        // A banner tap opens the preview in the activity's fragment manager. The cover tap below
        // opens it in the store fragment's child manager instead.
        val bannerPreview = activity.supportFragmentManager.findFragmentByTag("preview") as DialogFragment
        assertTrue(AppHost.inItem(bannerPreview.requireView(), "Summer Issue", R.id.sharing_button) != null)
        // The banner's preview is dismissed first, so the lookup below finds only the cover's
        // preview.
        bannerPreview.dismiss()
        AppHost.idle(300)
        // Tapping the cover of an issue not downloaded opens its preview; its share button shares.
        AppHost.inItem(activity.window.decorView, "Summer Issue", R.id.image)!!.performClick()
        AppHost.idle(500)
        val preview = activity.storeLibraryFragment!!.childFragmentManager.findFragmentByTag("preview") as DialogFragment
        AppHost.inItem(preview.requireView(), "Summer Issue", R.id.sharing_button)!!.performClick()
        AppHost.idle(300)
        // nextStartedActivity takes the next intent from Robolectric's record of started
        // activities; the share must start a chooser.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, a blank line, then the issue's description.
        assertEquals("Summer Issue\n\nThe summer issue.", share.getStringExtra(Intent.EXTRA_TEXT))
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The URI comes from the app's FileProvider, whose authority is the package name plus
        // .provider.
        assertEquals(activity.packageName + ".provider", uri.authority)
        val cover = File(activity.externalCacheDir, "Summer Issue_cover.jpg")
        assertTrue(cover.length() > 0)
        val shared = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The cover is copied into the external cache as the title plus _cover.jpg. Reading the
        // URI must return the same bytes, so the provider serves exactly that file.
        assertTrue(shared.contentEquals(cover.readBytes()))
    }

    @Test
    fun storeSearchFiltersTheGridByTitle() {
        val activity = launch()
        // Five items in tab 0 means the whole catalogue has loaded before the search starts.
        AppHost.idleUntil(20000) { gridTitles(activity, 0).size == 5 }
        val search = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.mag_toolbar).menu.findItem(R.id.search)
        assertTrue(search.isVisible)
        // The query is set without submitting it, so the grid must narrow as the text changes.
        search.expandActionView()
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("summer", false)
        AppHost.idleUntil(5000) { gridTitles(activity, 0).size == 1 }
        assertEquals(listOf("Summer Issue"), gridTitles(activity, 0))
        // Collapsing the search view brings back the full list.
        search.collapseActionView()
        AppHost.idleUntil(5000) { gridTitles(activity, 0).size == 5 }
        assertEquals(5, gridTitles(activity, 0).size)
    }

    /** Picks [choice] in the picker dialog that [button] opens. */
    private fun pick(activity: WhiteLabelActivity, button: Int, choice: String) {
        // The button is found in the store fragment's view, so it must belong to the shown store
        // layout.
        AppHost.tap(activity, activity.storeLibraryFragment!!.requireView().findViewById<View>(button))
        AppHost.idle(200)
        // The picker is the latest dialog shown. Its list items are matched by their toString
        // text.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_category)
        // first() throws when the choice is not listed, which fails the test.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == choice }
        shadowOf(list).performItemClick(position)
        AppHost.idle(500)
    }

    @Test
    @Config(shadows = [BrandFlags::class])
    fun categoryAndLanguagePickersFilterTheIssues() {
        // BrandFlags is installed as a shadow for this test only, and adding the language flag id
        // to BrandFlags.on enables the language picker. The finally block clears it again for the
        // next test.
        BrandFlags.on.add(R.bool.app_enable_language)
        try {
            val activity = launch()
            // The languages come in a request of their own, after which the language picker lists them.
            AppHost.idleUntil(20000) { tabTitles(activity).size == 5 && gridTitles(activity, 0).size == 5
                    && (activity.storeLibraryFragment as? IssuesFragment)?.languages != null }
            val pager = activity.storeLibraryFragment!!.requireView().findViewById<ViewPager>(R.id.viewPager)
            // Categories come from the backend: Travel holds issues 102 and 103.
            pick(activity, R.id.categories_bt, "Travel")
            // Picking a category moves the pager to that category's tab.
            assertEquals("Travel", pager.adapter!!.getPageTitle(pager.currentItem))
            val travel = gridTitles(activity, pager.currentItem)
            assertTrue("$travel", travel.containsAll(listOf("Summer Issue", "Autumn Issue")) && "Spring Issue" !in travel && "City Grid" !in travel)
            // English holds issues 101 to 103.
            pick(activity, R.id.languages_bt, "English")
            // The language filter narrows the All tab, page 0, from five issues to three.
            AppHost.idleUntil(5000) { gridTitles(activity, 0).size == 3 }
            assertEquals(setOf("Spring Issue", "Summer Issue", "Autumn Issue"), gridTitles(activity, 0).toSet())
            // All languages and the All tab bring every issue back (and leave the store as found for later tests).
            pick(activity, R.id.languages_bt, activity.getString(R.string.all_languages))
            pick(activity, R.id.categories_bt, activity.getString(R.string.all_issues_title))
            AppHost.idleUntil(5000) { gridTitles(activity, 0).size == 5 }
            // Picking all issues returns the pager to tab 0.
            assertEquals(0, pager.currentItem)
            assertEquals(5, gridTitles(activity, 0).size)
        } finally {
            BrandFlags.on.clear()
        }
    }

    @Test
    fun folderBrowserShowsSubfoldersThenIssuesFiltersAndGoesBack() {
        // Enabling folder_section makes the store show library folders instead of issue tabs.
        File(data, "config.json").writeText("""{"folder_section": {"enabled": true}}""")
        // Folder 2027 holds issues 101 to 103 and a subfolder Specials, which holds issue 104.
        File(data, "folders.json").writeText("""{"folders": [{"id": 1, "name": "2027", "issue_ids": [101, 102, 103],
            "sub_folders": [{"id": 2, "name": "Specials", "issue_ids": [104], "sub_folders": []}]}]}""")
        val activity = launch()
        AppHost.idleUntil(20000) { AppHost.inItem(activity.window.decorView, "2027", R.id.image) != null }
        AppHost.inItem(activity.window.decorView, "2027", R.id.image)!!.performClick()
        AppHost.idle(500)
        // Tapping a folder's cover opens that folder as a dialog fragment under this tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag("libraryFolderViewDialog") as DialogFragment
        val list = dialog.requireView().findViewById<ListView>(R.id.store_library_folders)
        val adapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter as LibraryFolderViewAdapter
        // Items are either issues or subfolders; anything else fails the cast.
        fun shown() = adapter.mData.map { (it as? ProductInfo)?.title ?: (it as com.alvavex.svenbenny.serviceplus.pojos.Folders.SubFolders).name }
        // Subfolders are listed before the folder's issues.
        assertEquals("Specials", shown().first())
        // Issue 104 belongs only to the subfolder, so it is not listed at this level.
        assertEquals(setOf("Specials", "Spring Issue", "Summer Issue", "Autumn Issue"), shown().toSet())
        dialog.requireView().findViewById<android.widget.SearchView>(R.id.top_bar_search_view).setQuery("autumn", false)
        // The search narrows subfolders as well as issues: Specials drops out because it does not
        // match autumn.
        AppHost.idleUntil(5000) { shown().size == 1 }
        assertEquals(listOf("Autumn Issue"), shown())
        dialog.requireView().findViewById<View>(R.id.top_bar_back_button).performClick()
        AppHost.idle(300)
        // Back from the top folder closes the dialog. A dialog that is already gone counts as not
        // showing.
        assertFalse(dialog.dialog?.isShowing ?: false)
    }

}
