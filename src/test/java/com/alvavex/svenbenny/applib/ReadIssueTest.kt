/*
 * Robolectric tests of the issue reader on a fixed 400 by 700 dp screen. writeIssue builds an
 * issue folder of two verticals, each a deck of two image slides with a full-slide link area to
 * "/v2", and openIssue binds services, starts WhiteLabelActivity and posts a LoadNewMIBEvent so
 * the issue opens in the ContentFragment tagged with the now-reading title. The tests then drive
 * the reader through EventBus events, toolbar menu items, views found in the tree and shadow
 * objects, checking page turns, reading backwards, the table of contents, search, the scrubber,
 * bookmarks and sharing; one test opens WebViewActivity on its own. The controller field holds
 * each test's activity so stopApp can destroy it and clear sticky events and provider roots
 * between tests.
 */
package com.alvavex.svenbenny.applib

import android.graphics.Bitmap
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.R
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.views.DeckViewPager
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import de.greenrobot.event.EventBus
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.fakes.RoboSubMenu
import org.robolectric.shadows.ShadowToast
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.ViewGroup
import android.os.Looper
import java.time.Duration
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock
import com.alvavex.svenbenny.mibkit.model.SearchText
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.robolectric.android.controller.ActivityController
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testhost.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp")
class ReadIssueTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Null in the WebView test, which never stores its activity; the ?. chain in stopApp then does
     * nothing.
     */
    private var controller: ActivityController<WhiteLabelActivity>? = null

    /** The activity leaves the event bus as when Android destroys it; what lives per process goes with the app. */
    @After
    fun stopApp() {
        controller?.pause()?.stop()?.destroy()
        // The default bus belongs to the process and outlives the activity, so sticky events would
        // otherwise reach the next test's subscribers as soon as they register.
        EventBus.getDefault().removeAllStickyEvents()
        AppHost.clearFileProviderRoots()
    }

    /**
     * Parent folders are created first so nested paths write in one call.
     */
    private fun write(f: File, s: String) { f.parentFile.mkdirs(); f.writeText(s) }
    private fun png(f: File) {
        f.parentFile.mkdirs()
        // An 8 by 8 bitmap compressed as PNG gives a small decodable image; its pixels do not
        // matter.
        val b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A downloaded issue of two verticals (two slides in each deck) opens in the reader. */
    private fun writeIssue(): File {
        val mib = tmp.newFolder("mib")
        // search-enable, the toc entry for v1 and the two verticals v1 "First" and v2 "Second" are
        // what the search, TOC and pager tests rely on.
        write(File(mib, "issue.xml"), "<issue mib-version=\"6.80\" orientation=\"auto\" search-enable=\"true\"><issue-guid>guid-1</issue-guid>" +
            "<device>Android_1024x768</device><toc><vertical link=\"v1\" name=\"Contents\"/></toc>" +
            "<verticals><vertical link=\"v1\" name=\"First\"/><vertical link=\"v2\" name=\"Second\"/></verticals></issue>")
        for (v in listOf("v1", "v2")) {
            png(File(mib, "verticals/$v/assets/a.png"))
            // Each slide is one 768 by 1024 image block whose link area covers the whole image and
            // points at "/v2".
            val slide = { id: String -> "<slide slide-id=\"$id\" height=\"1024\"><block id=\"b$id\" type=\"image\" width=\"768\" height=\"1024\">" +
                "<img src=\"a.png\" width=\"768\" height=\"1024\"/><clickable_area x=\"0\" y=\"0\" width=\"768\" height=\"1024\" url=\"/v2\"/></block></slide>" }
            // Each vertical gets a deck of slides s1 and s2 and a tower holding only a spacer.
            write(File(mib, "verticals/$v/vertical.xml"), "<vertical vertical-id=\"$v\"><deck>${slide("s1")}${slide("s2")}</deck>" +
                "<tower><block id=\"t1\" type=\"spacer\" width=\"768\" height=\"1024\"/></tower></vertical>")
        }
        return mib
    }

    @Test
    fun downloadedIssueOpensAndPagesTurn() {
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val mib = writeIssue()
        // also stores the controller before setup runs, so stopApp destroys the activity even if
        // setup or a later assert fails.
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).also { controller = it }.setup().get()
        AppHost.idle(500)

        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = mib.path })
        AppHost.idle(1000)

        // The cast throws if no fragment has the now-reading tag, ending the test before the
        // asserts.
        val content = activity.supportFragmentManager.findFragmentByTag(activity.getString(com.alvavex.svenbenny.applib.R.string.nowreading_title)) as ContentFragment
        assertEquals(2, content.mibIssue!!.verticalList.size)
        val pager = content.requireView().findViewById<IssueViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        // findViewById returns the first DeckViewPager in the tree, expected to be the first
        // vertical's deck of two slides.
        val deck = pager.findViewById<DeckViewPager>(R.id.deckViewPager)
        assertNotNull(deck)
        assertEquals(2, deck.count)

        // a tap on the right hot zone turns to the next vertical; a jump link goes back
        EventBus.getDefault().post(HotZoneEvent().apply { mZone = 4 })
        AppHost.idle(200)
        assertEquals(1, pager.currentItem)
        // Jump paths have the same form as the link areas' urls: "/v1" is vertical index 0.
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/v1" })
        AppHost.idle(200)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun issueOpenedBackwardsReadsBackwards() {
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).also { controller = it }.setup().get()
        AppHost.idle(500)
        // The backwards flag is set on the same event that carries the path, and the fragment is
        // expected to keep it.
        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = writeIssue().path; mReadMibBackwards = true })
        AppHost.idle(1000)
        val content = activity.supportFragmentManager.findFragmentByTag(activity.getString(com.alvavex.svenbenny.applib.R.string.nowreading_title)) as ContentFragment
        assertTrue(content.readMibBackwards)
    }

    /** A PDF link opens in the web view screen, which says so when the PDF can't be downloaded. */
    @Test
    fun pdfLinkThatCannotBeDownloadedSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        // a port that nothing listens on
        val port = java.net.ServerSocket(0).use { it.localPort }
        val args = WebViewActivity.createBundle("http://127.0.0.1:$port/doc.pdf", false, false, false, true, tmp.newFolder("assets").path)
        Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtras(args)).setup()
        val error = app.getString(R.string.pdf_error_loading)
        // Waits up to 10 s for the error toast; the assert after it turns a timeout into a clear
        // failure.
        AppHost.idleUntil(10000) { ShadowToast.getTextOfLatestToast() == error }
        assertEquals(error, ShadowToast.getTextOfLatestToast())
    }

    /** Opens the issue in the app the way the store does, returning the activity and its issue pager. */
    private fun openIssue(mib: File): Pair<WhiteLabelActivity, IssueViewPager> {
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).also { controller = it }.setup().get()
        AppHost.idle(500)
        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = mib.path })
        AppHost.idle(1000)
        val content = activity.supportFragmentManager.findFragmentByTag(activity.getString(com.alvavex.svenbenny.applib.R.string.nowreading_title)) as ContentFragment
        // The pager's type comes from the Pair's declared type, so findViewById needs no explicit
        // type argument.
        return Pair(activity, content.requireView().findViewById(R.id.pager))
    }

    private fun <T : View> find(v: View, cls: Class<T>): T? {
        // Pre-order search that checks the view itself first and returns the first match, typed
        // through cls.cast, or null when none matches.
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls)?.let { return it }
        return null
    }

    /** Whether the toolbar's menu, as last prepared, shows the item. */
    private fun shows(activity: WhiteLabelActivity, id: Int): Boolean {
        // Runs main-looper tasks due within 100 ms first, so a pending menu update is applied
        // before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity.mToolbar!!.menu.findItem(id).isVisible
    }

    /** Picks a menu item the toolbar shows, as a tap on it does. */
    private fun pick(activity: WhiteLabelActivity, id: Int) {
        assertTrue(shows(activity, id))
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(activity.mToolbar!!.menu.performIdentifierAction(id, 0))
    }

    @Test
    fun tableOfContentsLinkJumpsAndCloses() {
        val (activity, pager) = openIssue(writeIssue())
        pick(activity, com.alvavex.svenbenny.applib.R.id.tocActionItem)
        AppHost.idle(300)
        val toc = activity.supportFragmentManager.findFragmentByTag("toc") as TableOfContentFragment
        // the TOC vertical's link area ("/v2") is tapped
        val link = find(toc.requireView(), ClickableAreaBlock.ClickableAreaView::class.java)!!
        assertTrue(link.performClick())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        AppHost.idle(300)
        assertEquals(1, pager.currentItem)
        assertNull(activity.supportFragmentManager.findFragmentByTag("toc"))

        // back on the store, the reader's items hide again
        EventBus.getDefault().post(SwitchFragmentEvent(activity.getString(com.alvavex.svenbenny.applib.R.string.issues_title)))
        AppHost.idle(300)
        assertFalse(shows(activity, com.alvavex.svenbenny.applib.R.id.tocActionItem))
    }

    @Test
    fun searchTextResultJumpsToItsVertical() {
        val mib = writeIssue()
        // The test relies on search finding this text in vertical v2, named "Second", as asserted
        // below.
        write(File(mib, "verticalsText/v2m@g+p:0-0-0-0-0m@g+2m@g+1.txt"), "The quick brown fox jumps over the lazy dog")
        val (activity, pager) = openIssue(mib)
        pick(activity, com.alvavex.svenbenny.applib.R.id.searchActionItem)
        AppHost.idle(300)
        val search = activity.supportFragmentManager.findFragmentByTag("search") as SearchTextFragment
        // Submitting "BROWN" against text holding "brown" checks that matching ignores case; one
        // hit is expected.
        search.mSearchView.setQuery("BROWN", true)
        AppHost.idleUntil(5000) { search.mListView.adapter != null }
        val list = search.mListView
        assertEquals(1, list.adapter.count)
        assertEquals("Second", (list.adapter.getItem(0) as SearchText).name)
        // The row view is built fresh from the adapter, and the click reports position 0 with id
        // 0.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        AppHost.idle(300)
        assertEquals(1, pager.currentItem)
        assertNull(activity.supportFragmentManager.findFragmentByTag("search"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing thumbnail decodes to nothing
    fun scrubberShowsThumbnailsAndJumps() {
        val mib = writeIssue()
        // Only v2 gets a thumbnail image, so row 0 for v1 shows the no-thumbnail text while row 1
        // shows its thumbnail.
        png(File(mib, "verticals/v2/thumbnails/v2_stwt_00.jpg"))
        val (activity, pager) = openIssue(mib)
        // a tap in the middle of the page (no hot zone) opens the scrubber
        EventBus.getDefault().post(HotZoneEvent().apply { mZone = 0 })
        AppHost.idle(500)
        assertTrue(activity.findViewById<ScrubberDrawer>(R.id.scrubber_drawer).isOpened)
        val scrubber = activity.findViewById<ScrubberView>(R.id.scrubber)
        assertEquals(2, scrubber.adapter.count)
        val thumb = scrubber.adapter.getView(1, null, scrubber)
        assertEquals(View.VISIBLE, thumb.findViewById<View>(R.id.scrubber_thumbnail).visibility)
        assertEquals(View.VISIBLE, scrubber.adapter.getView(0, null, scrubber).findViewById<View>(R.id.scrubber_no_thumbnail_text).visibility)
        // Clicking row 1 is expected to turn the pager to vertical index 1.
        scrubber.performItemClick(thumb, 1, 1)
        AppHost.idle(300)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun bookmarkIconTogglesVerticalFavourite() {
        val mib = writeIssue()
        val (_, pager) = openIssue(mib)
        val icon = pager.findViewById<View>(R.id.bookmarkIcon)
        // Alpha 0 marks the first vertical as not a favourite; alpha 1 after the tap marks it as
        // one.
        assertEquals(0f, icon.alpha)
        icon.performClick()
        // Favourites are keyed by the issue path and vertical id; the wait polls for the change
        // for up to 5 s instead of a fixed idle.
        AppHost.idleUntil(5000) { FavoritesService.getService()!!.isVerticalFavorite(mib.path, "v1") }
        assertTrue(FavoritesService.getService()!!.isVerticalFavorite(mib.path, "v1"))
        assertEquals(1f, icon.alpha)
        icon.performClick()
        // A second tap is expected to remove the same favourite.
        AppHost.idleUntil(5000) { !FavoritesService.getService()!!.isVerticalFavorite(mib.path, "v1") }
        assertFalse(FavoritesService.getService()!!.isVerticalFavorite(mib.path, "v1"))
    }

    /** The shared intent carries a content:// uri of the app's FileProvider that reads back as the page's screenshot. */
    private fun assertSharesPage(activity: WhiteLabelActivity, share: Intent, name: String) {
        // Only the first stream uri is checked; an empty list throws here.
        val uri = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!![0]
        assertEquals("content", uri.scheme)
        assertEquals(activity.packageName + ".provider", uri.authority)
        // The page file is looked up by name in the app's external cache folder and must not be
        // empty.
        val page = File(activity.externalCacheDir, name)
        assertTrue(page.length() > 0)
        // Equal bytes through the content resolver prove the uri points at that very file.
        assertArrayEquals(page.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun shareSendsThePageThroughTheFileProvider() {
        // an app that takes shared files, which the share menu lists
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        pm.addActivityIfNotPresent(mail)
        // The filter takes multi-file sends of any type, so the share menu can list this
        // component.
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addDataType("*/*") })
        val (activity, pager) = openIssue(writeIssue())
        // Turning to vertical index 1 is why the shared page below is named vertical_1.jpg.
        EventBus.getDefault().post(HotZoneEvent().apply { mZone = 4 })
        AppHost.idle(300)
        assertEquals(1, pager.currentItem)

        // the share item's menu lists the app; picking it sends the page being read
        val menu = RoboSubMenu(activity)
        // Fills the fake submenu with apps that take multi-file sends; item 0 is expected to be
        // the mail app registered above.
        activity.mShareActionProvider!!.onPrepareSubMenu(menu)
        (menu.getItem(0) as RoboMenuItem).click()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.mail.Compose", sent.component!!.className)
        assertSharesPage(activity, sent, "vertical_1.jpg")

        // a share link in the page ("internal://share/open") opens the system chooser with it
        EventBus.getDefault().post(InternalLinkEvent().apply { mDestination = "share/open" })
        AppHost.idle(300)
        // The chooser wraps the send intent in EXTRA_INTENT, and that inner intent must carry the
        // same page file.
        assertSharesPage(activity, shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!, "vertical_1.jpg")
    }
}
