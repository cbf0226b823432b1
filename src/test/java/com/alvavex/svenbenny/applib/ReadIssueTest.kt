package com.alvavex.svenbenny.applib

import android.graphics.Bitmap
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.R
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.views.DeckViewPager
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp")
class ReadIssueTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun write(f: File, s: String) { f.parentFile.mkdirs(); f.writeText(s) }
    private fun png(f: File) {
        f.parentFile.mkdirs()
        val b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A downloaded issue of two verticals (two slides in each deck) opens in the reader. */
    private fun writeIssue(): File {
        val mib = tmp.newFolder("mib")
        write(File(mib, "issue.xml"), "<issue mib-version=\"6.80\" orientation=\"auto\"><issue-guid>guid-1</issue-guid>" +
            "<device>Android_1024x768</device><toc><vertical link=\"v1\" name=\"Contents\"/></toc>" +
            "<verticals><vertical link=\"v1\" name=\"First\"/><vertical link=\"v2\" name=\"Second\"/></verticals></issue>")
        for (v in listOf("v1", "v2")) {
            png(File(mib, "verticals/$v/assets/a.png"))
            val slide = { id: String -> "<slide slide-id=\"$id\" height=\"1024\"><block id=\"b$id\" type=\"image\" width=\"768\" height=\"1024\">" +
                "<img src=\"a.png\" width=\"768\" height=\"1024\"/></block></slide>" }
            write(File(mib, "verticals/$v/vertical.xml"), "<vertical vertical-id=\"$v\"><deck>${slide("s1")}${slide("s2")}</deck>" +
                "<tower><block id=\"t1\" type=\"spacer\" width=\"768\" height=\"1024\"/></tower></vertical>")
        }
        return mib
    }

    @Test
    fun downloadedIssueOpensAndPagesTurn() {
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val mib = writeIssue()
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        AppHost.idle(500)

        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = mib.path })
        AppHost.idle(1000)

        val content = activity.supportFragmentManager.findFragmentByTag(activity.getString(com.alvavex.svenbenny.applib.R.string.nowreading_title)) as ContentFragment
        assertEquals(2, content.mibIssue!!.verticalList.size)
        val pager = content.requireView().findViewById<IssueViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        val deck = pager.findViewById<DeckViewPager>(R.id.deckViewPager)
        assertNotNull(deck)
        assertEquals(2, deck.count)

        // a tap on the right hot zone turns to the next vertical; a jump link goes back
        EventBus.getDefault().post(HotZoneEvent().apply { mZone = 4 })
        AppHost.idle(200)
        assertEquals(1, pager.currentItem)
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/v1" })
        AppHost.idle(200)
        assertEquals(0, pager.currentItem)

        // the table of contents opens from the menu and its jump links turn the pages
        shadowOf(activity).clickMenuItem(com.alvavex.svenbenny.applib.R.id.tocActionItem)
        AppHost.idle(300)
        val toc = activity.supportFragmentManager.findFragmentByTag("toc") as TableOfContentFragment
        assertNotNull(toc.requireView().findViewById<DeckViewPager>(R.id.deckViewPager))
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/v2" })
        AppHost.idle(300)
        assertEquals(1, pager.currentItem)
    }
}
