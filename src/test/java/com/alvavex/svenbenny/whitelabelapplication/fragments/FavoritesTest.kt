package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Environment
import android.widget.AbsListView
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testhost.AppHost
import java.io.File

/** A starred issue is stored by the favourites service, listed on the favourites screen, and unstarring removes it. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    @Test
    fun favouriteAddedListedAndRemoved() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindServices(app)
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        AppHost.idle(500)
        val issueDir = "${app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues${File.separator}7"

        // what the issue card's star (FavoriteCheckedChangeListener) calls on the activity
        activity.onFavoriteAdded(issueDir, "null", "Issue seven", 0, 1, "magazine", false, false, null)
        AppHost.idleUntil(15000) { FavoritesService.getService()!!.isIssueFavorite("7") }
        assertTrue(FavoritesService.getService()!!.isIssueFavorite("7"))

        val title = activity.getString(R.string.favorites_title)
        EventBus.getDefault().post(SwitchFragmentEvent(title))
        AppHost.idle(300)
        val grid = activity.supportFragmentManager.findFragmentByTag(title)!!.requireView()
            .findViewById<AbsListView>(R.id.favoritesGridView)
        AppHost.idleUntil(15000) { grid.adapter.count == 1 }
        assertEquals(1, grid.adapter.count)

        activity.onFavoriteRemoved(issueDir, "null")
        AppHost.idleUntil(15000) { grid.adapter.count == 0 }
        assertFalse(FavoritesService.getService()!!.isIssueFavorite("7"))
        assertEquals(0, grid.adapter.count)
    }
}
