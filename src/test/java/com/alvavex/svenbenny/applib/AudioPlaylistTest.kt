/*
 * A Robolectric test of the audio playlist from loading an issue to restoring the screen. It
 * writes an issue whose one vertical holds two audio media marked add-to-playlist, one a vertical
 * asset and one a shared asset, and registers a duration for each file with ShadowMediaPlayer. The
 * issue is loaded through a LoadNewMIBEvent, then the test checks the activity's playlist player,
 * the toolbar's Playlist item, the dialog's list and its play, next and pause buttons. It ends by
 * saving the activity's state and building a new activity from it. Every action is followed by an
 * AppHost.idle call before its assertion.
 */
package com.alvavex.svenbenny.applib

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import de.greenrobot.event.EventBus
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testhost.AppHost
import java.io.File
import java.time.Duration

/** An issue's playlist audio fills the player; the playlist screen lists it and its controls play, skip and pause. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaylistTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun issuePlaylistPlaysFromItsControls() {
        val app = RuntimeEnvironment.getApplication()
        // an issue of one vertical holding two add-to-playlist audio links, the second a shared asset
        val mib = tmp.newFolder("mib")
        File(mib, "issue.xml").writeText("<issue mib-version=\"6.80\" orientation=\"auto\"><issue-guid>guid-2</issue-guid>" +
            "<device>Android_1024x768</device><verticals><vertical link=\"v1\" name=\"First\"/></verticals></issue>")
        // Builds one media element: src gets ".mp3" appended and shared sets shared-asset, which
        // matches the two file paths registered below, one under the vertical's assets and one
        // under shared_assets.
        val media = { src: String, shared: Boolean -> "<media mediaid=\"$src\" mediatype=\"audio\" src=\"$src.mp3\" add-to-playlist=\"true\" shared-asset=\"$shared\" x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>" }
        File(mib, "verticals/v1").mkdirs()
        File(mib, "verticals/v1/vertical.xml").writeText("<vertical vertical-id=\"v1\"><deck><slide slide-id=\"s1\" height=\"1024\">" +
            "<block id=\"b1\" type=\"spacer\" width=\"768\" height=\"1024\"/></slide></deck><tower><block id=\"t1\" type=\"spacer\" width=\"768\" height=\"1024\">" +
            media("one", false) + media("two", true) + "</block></tower></vertical>")
        // ShadowMediaPlayer needs MediaInfo for each data source a player opens, so these uris
        // must match the ones the app builds; MediaInfo(1000, 0) gives a 1000 ms track with no
        // preparation delay.
        for (path in listOf("verticals/v1/assets/one.mp3", "shared_assets/two.mp3")) {
            val uri = Uri.parse("file://" + mib.path + "/" + path)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        // Services are bound before the activity is built.
        AppHost.bindServices(app)
        val controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup()
        val activity = controller.get()
        AppHost.idle(300)
        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = mib.path })
        AppHost.idle(1000)
        val player = activity.mAudioPlaylistPlayer!!
        // Both media marked add-to-playlist land in the player, one from each folder.
        assertEquals(2, player.count())

        // the reader's Playlist item shows and opens the playlist
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val menu = activity.mToolbar!!.menu
        assertTrue(menu.findItem(R.id.playlistActionItem).isVisible)
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(menu.performIdentifierAction(R.id.playlistActionItem, 0))
        AppHost.idle(300)
        val dialog = activity.supportFragmentManager.findFragmentByTag(AlvaVexActivity.PLAYLIST_TAG) as DialogFragment
        val view = dialog.requireView()
        assertEquals(2, view.findViewById<ListView>(R.id.playlistList).adapter.count)

        // play/pause starts the first track, next skips to the second, play/pause pauses it
        val playPause = view.findViewById<View>(R.id.mediaController_playPause_button)
        assertTrue(playPause.performClick())
        AppHost.idle(100)
        assertEquals(0, player.currentItemIndex)
        assertTrue(player.isPlaying)
        // Next moves from index 0 to 1 and keeps playing; the following play/pause then pauses
        // track two.
        assertTrue(view.findViewById<View>(R.id.mediaController_next_button).performClick())
        AppHost.idle(100)
        assertEquals(1, player.currentItemIndex)
        assertTrue(player.isPlaying)
        playPause.performClick()
        AppHost.idle(100)
        assertFalse(player.isPlaying)

        // the process is killed with the playlist open: the restored screen shows it again
        val state = Bundle()
        // pause, saveInstanceState, stop follows the platform's order, and setup(state) hands the
        // bundle to a new activity, where the fragment manager must bring back the dialog under
        // its tag.
        controller.pause().saveInstanceState(state).stop()
        val restored = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup(state).get()
        AppHost.idle(300)
        assertTrue(restored.supportFragmentManager.findFragmentByTag(AlvaVexActivity.PLAYLIST_TAG) is DialogFragment)
    }
}
