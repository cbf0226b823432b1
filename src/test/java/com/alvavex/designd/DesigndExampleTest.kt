/*
 * Hosts the designd library's screens under Robolectric at a 400 by 700 dp configuration.
 * writeIssue builds a minimal downloaded issue on disk: an issue.xml naming vertical v1, an 8 by 8
 * PNG, and a vertical.xml whose one image block points at it. The first test opens the issue and
 * HTML readers through the library's intent builders, with the favourites service bound by hand.
 * The second binds the local-issue and licence adapters to RecyclerViews and checks row text and
 * the click callback.
 */
package com.alvavex.designd

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.library.adapter.LocalIssueAdapter
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.designd.license.License
import com.alvavex.designd.license.LicenseAdapter
import com.alvavex.designd.license.LicenseInfo
import com.alvavex.designd.license.LicenseTemplate
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.designd.util.createOpenContentIntent
import com.alvavex.designd.util.createOpenIssueIntent
import com.squareup.picasso.PicassoProvider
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

/**
 * The example host for the designd library part: a host opens the readers through MibUtil's
 * intents and shows the library lists in a RecyclerView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp")
class DesigndExampleTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates missing parent folders first, so callers can write nested paths in one call.
     */
    private fun write(f: File, s: String) { f.parentFile.mkdirs(); f.writeText(s) }

    /** A downloaded MIB folder with one vertical of one image slide. */
    private fun writeIssue(dir: File): File {
        // The link v1 matches the verticals/v1 folder written below, and Spring issue is the
        // description the list row shows in the second test.
        write(File(dir, "issue.xml"), "<issue mib-version=\"6.80\" orientation=\"auto\"><issue-guid>guid-1</issue-guid>" +
            "<description>Spring issue</description><device>Android_1024x768</device>" +
            "<verticals><vertical link=\"v1\" name=\"First\"/></verticals></issue>")
        val png = File(dir, "verticals/v1/assets/a.png")
        png.parentFile.mkdirs()
        // A real encoded PNG, so a.png in the image block refers to a decodable file rather than
        // an empty one.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        write(File(dir, "verticals/v1/vertical.xml"), "<vertical vertical-id=\"v1\"><deck><slide slide-id=\"s1\" height=\"1024\">" +
            "<block id=\"b1\" type=\"image\" width=\"768\" height=\"1024\"><img src=\"a.png\" width=\"768\" height=\"1024\"/></block>" +
            "</slide></deck></vertical>")
        return dir
    }

    @Test
    fun readersOpenThroughMibUtilIntents() {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.bindServices(ctx)
        // The host app initialises applib's preferences, as its main activity does.
        com.alvavex.svenbenny.applib.util.PrefsHelper.init(ctx)
        // The host binds designd's favourites service as Android would.
        val favorites = Intent(ctx, FavoritesService::class.java)
        // Robolectric hands this component and the binder from a created FavoritesService to any
        // bindService call with this intent, since no real service manager runs.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(favorites, ComponentName(ctx, FavoritesService::class.java),
            Robolectric.buildService(FavoritesService::class.java, favorites).create().get().onBind(favorites))
        val mib = writeIssue(tmp.newFolder("mib"))

        val reader = Robolectric.buildActivity(MibReaderActivity::class.java, createOpenIssueIntent(ctx, mib.path)).setup().get()
        AppHost.idle(500)
        val content = reader.supportFragmentManager.findFragmentByTag(MibReaderActivity.MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
        // One vertical, matching the single entry in issue.xml; the non-null view shows the
        // fragment also inflated.
        assertEquals(1, content.mibIssue!!.verticalList.size)
        assertNotNull(content.view)

        val html = tmp.newFolder("html")
        write(File(html, "index.html"), "<html><body>Hello</body></html>")
        val intent = createOpenContentIntent(ctx, html.path + "/", "Hello", 0, "html")!!
        val contentReader = Robolectric.buildActivity(ContentReaderActivity::class.java, intent).setup().get()
        AppHost.idle(300)
        val web = contentReader.findViewById<WebView>(com.alvavex.svenbenny.applib.R.id.webview_zip_reader)
        assertEquals("file://" + html.path + "/index.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun localIssueAndLicenceListsShowTheirRows() {
        // Android creates Picasso's provider (from its manifest) at start; the host does it here.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The expected row title Spring appears only in this folder name, while Spring issue comes
        // from the description in issue.xml.
        val issue = LocalIssueModel.modelFromPath(writeIssue(tmp.newFolder("12_Spring")))!!
        var clicked: LocalIssueModel? = null
        val issues = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            // The click callback stores the model so the test can compare it with the one passed
            // in.
            adapter = LocalIssueAdapter(mutableListOf(issue), onItemClicked = { _, model -> clicked = model })
        }
        val licences = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = LicenseAdapter(LicenseInfo(mapOf("mit" to LicenseTemplate("MIT licence, <copyright>")),
                listOf(License("Picasso", "https://example.org/picasso", "mit", "Copyright Someone"))))
        }
        for (list in listOf(issues, licences)) {
            // The lists are never attached to a window, so a measure with unspecified specs and a
            // 400 by 1400 layout are what make RecyclerView create its rows; without them
            // getChildAt(0) would be null.
            list.measure(0, 0)
            list.layout(0, 0, 400, 1400)
        }

        val row = issues.getChildAt(0)
        assertEquals("Spring", row.findViewById<TextView>(com.alvavex.designd.library.R.id.title).text.toString())
        assertEquals("Spring issue", row.findViewById<TextView>(com.alvavex.designd.library.R.id.description).text.toString())
        // performClick on the row reaches the adapter's onItemClicked lambda.
        row.performClick()
        assertEquals(issue, clicked)

        val licence = licences.getChildAt(0)
        assertEquals("MIT licence, Copyright Someone",
            licence.findViewById<TextView>(com.alvavex.svenbenny.applib.R.id.license).text.toString())
    }
}
