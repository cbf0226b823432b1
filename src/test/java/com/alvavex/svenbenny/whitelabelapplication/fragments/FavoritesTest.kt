/*
 * Runs one long, ordered scenario against WhiteLabelActivity, with a local backend serving a
 * one-issue catalogue that is written into a temp folder. Favourites are added and removed in two
 * ways: through the activity's onFavoriteAdded and onFavoriteRemoved callbacks, and through the
 * star on a store card. Each step is checked both by FavoritesService's isIssueFavorite and by the
 * row count of the favourites grid's adapter. The order matters. The favourites screen is opened
 * once while empty, and its grid view is reused after trips to the store. The final tap depends on
 * issue 8's files being written and on issues 7 and 9 having been removed. Most checks poll with
 * idleUntil, because the changes land only after the calls return.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Environment
import android.widget.AbsListView
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
 * Starred issues are stored by the favourites service and listed on the favourites screen, also
 * when it was opened before; unstarring removes one; a store card's star follows the product's
 * favourite flag; tapping a downloaded favourite opens it.
 */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * Holds the catalogue for this test only; it is deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Set by the test and stopped in the After method; null if the test failed before starting it.
     */
    private var server: backend.BackendServer? = null

    @After
    fun stopBackend() {
        server?.stop()
    }

    @Test
    fun favouriteAddedListedAndRemoved() {
        // the store holds one issue, which is starred on its card
        val data = tmp.newFolder("catalogue")
        // The store serves only issue 9, free and of the mib type; its card supplies the star used
        // later.
        File(data, "issues.json").writeText("[{\"id\": 9, \"title\": \"Issue nine\", \"content_type\": \"mib\", \"mib_id\": 9, \"free\": true, \"product_identifiers\": {\"google\": \"issue_9\"}}]")
        server = AppHost.startBackend(data)
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindServices(app)
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        // The 500 ms idle lets the first catalogue load run before the screens are switched.
        AppHost.idle(500)
        // Ends with a separator so an id can be appended: issue 7's folder is .../my_issues/7. The
        // service is later queried by that last segment, "7" or "8".
        val issues = "${app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues${File.separator}"
        val issueDir = issues + "7"

        // The favourites screen is opened while empty, then left for the store.
        val title = activity.getString(R.string.favorites_title)
        val store = activity.getString(R.string.issues_title)
        EventBus.getDefault().post(SwitchFragmentEvent(title))
        AppHost.idle(300)
        // Looked up once and reused after the store is shown. This relies on the favourites
        // fragment keeping its view rather than being recreated.
        val grid = activity.supportFragmentManager.findFragmentByTag(title)!!.requireView()
            .findViewById<AbsListView>(R.id.favoritesGridView)
        // Waits for the cursor, so that the count of 0 means an empty list rather than one not yet
        // loaded.
        AppHost.idleUntil(15000) { (grid.adapter as FavoritesAdapter).cursor != null }
        assertEquals(0, grid.adapter.count)
        EventBus.getDefault().post(SwitchFragmentEvent(store))
        AppHost.idle(300)

        // what the issue card's star (FavoriteCheckedChangeListener) calls on the activity; issue 8 is downloaded
        activity.onFavoriteAdded(issueDir, "null", "Issue seven", 0, 1, "magazine", false, false, null)
        // Gives issue 8 an index.html on disk; the final tap opens this content.
        File(issues + "8", "index.html").apply { parentFile!!.mkdirs() }.writeText("<html><body>Eight</body></html>")
        activity.onFavoriteAdded(issues + "8", "null", "Issue eight", 0, 1, "html", true, false, null)
        AppHost.idleUntil(15000) { FavoritesService.getService()!!.isIssueFavorite("7") && FavoritesService.getService()!!.isIssueFavorite("8") }
        assertTrue(FavoritesService.getService()!!.isIssueFavorite("7"))
        // starring an issue that is already a favourite adds no second row
        activity.onFavoriteAdded(issueDir, "null", "Issue seven", 0, 1, "magazine", false, false, null)
        AppHost.idle(1000)

        EventBus.getDefault().post(SwitchFragmentEvent(title))
        // Exactly 2 rows, for issues 7 and 8; a third would mean the repeated star was stored
        // twice.
        AppHost.idleUntil(15000) { grid.adapter.count == 2 }
        assertEquals(2, grid.adapter.count)

        // Removal uses the same folder path as the add, and the count drops from 2 to 1.
        activity.onFavoriteRemoved(issueDir, "null")
        AppHost.idleUntil(15000) { grid.adapter.count == 1 }
        assertFalse(FavoritesService.getService()!!.isIssueFavorite("7"))
        assertEquals(1, grid.adapter.count)

        // The store card's star follows the product's favourite flag: starred, drawn again, unstarred.
        EventBus.getDefault().post(SwitchFragmentEvent(store))
        // Looks the checkbox up again on each call, because the store card is redrawn and an
        // earlier view could be stale.
        fun star() = AppHost.inItem(activity.window.decorView, "Issue nine", R.id.favorite_button) as android.widget.CheckBox?
        AppHost.idleUntil(20000) { star()?.isShown == true }
        val nine = IssueManager.getInstance()!!.productList.getProductItem(9, 0)!!
        // Starring sets the product's favourite flag and adds a row, so the grid goes from 1 to 2.
        star()!!.performClick()
        AppHost.idleUntil(15000) { nine.isFavorite == true }
        assertTrue(nine.isFavorite!!)
        EventBus.getDefault().post(SwitchFragmentEvent(title))
        AppHost.idleUntil(15000) { grid.adapter.count == 2 }
        EventBus.getDefault().post(SwitchFragmentEvent(store))
        AppHost.idle(300)
        // After the store is drawn again, the checkbox must come back checked from the flag.
        assertTrue(star()!!.isChecked)
        // Unstarring clears the flag and the grid drops back from 2 to 1.
        star()!!.performClick()
        AppHost.idleUntil(15000) { nine.isFavorite == false }
        assertFalse(nine.isFavorite!!)
        EventBus.getDefault().post(SwitchFragmentEvent(title))
        AppHost.idleUntil(15000) { grid.adapter.count == 1 }
        assertEquals(1, grid.adapter.count)

        // No issue has been opened yet: tapping the downloaded favourite opens it.
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, grid.adapter.getItemId(0))
        val reader = activity.getString(R.string.non_mib_content_title)
        AppHost.idleUntil(15000) { activity.supportFragmentManager.findFragmentByTag(reader) != null }
        // The reader is added under the non-mib content title as its tag.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(reader) is ZipReaderFragment)
    }
}
