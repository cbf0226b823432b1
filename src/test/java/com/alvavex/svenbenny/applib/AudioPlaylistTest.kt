package com.alvavex.svenbenny.applib

import android.net.Uri
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testhost.AppHost

/** Playlist audio from an issue is queued, played, paused and listed in the playlist screen. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaylistTest {

    private fun post(uri: Uri?, action: String?) {
        EventBus.getDefault().post(AudioPlaylistEvent().apply { mUri = uri; mAction = action })
        AppHost.idle(100)
    }

    @Test
    fun playlistQueuesPlaysAndLists() {
        val app = RuntimeEnvironment.getApplication()
        val first = Uri.parse("file:///sdcard/issue/audio/one.mp3")
        val second = Uri.parse("file:///sdcard/issue/audio/two.mp3")
        for (uri in listOf(first, second)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        AppHost.bindServices(app)
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        AppHost.idle(300)

        post(first, "add")
        post(second, "add")
        val player = activity.mAudioPlaylistPlayer!!
        assertEquals(2, player.count())

        post(second, null) // toggle on a track not loaded: plays it
        assertEquals(1, player.currentItemIndex)
        assertTrue(player.isPlaying)
        post(null, null) // toggle on the player: pauses
        assertFalse(player.isPlaying)

        shadowOf(activity).clickMenuItem(R.id.playlistActionItem)
        AppHost.idle(300)
        val dialog = activity.supportFragmentManager.findFragmentByTag(AlvaVexActivity.PLAYLIST_TAG) as DialogFragment
        val list = dialog.requireView().findViewById<ListView>(R.id.playlistList)
        assertEquals(2, list.adapter.count)
    }
}
