/*
 * Routes the previous, next and play/pause buttons of the playlist controller to the player held
 * by the owning PlaylistView. The action is chosen by the kind constant passed in at construction.
 */
package com.alvavex.designd.playlist.view

import android.view.View
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

/**
 * owner must be a PlaylistView. The player is read at click time, so a listener keeps working
 * after the view's player is replaced and does nothing while it is null.
 */
class PlaylistControlClickListener(private val kind: Int, private val owner: Any): View.OnClickListener {

    override fun onClick(view: View?) {

        when (kind) {
            // Next (means: skip the current one)
            CLICKLISTENER_NEXT -> {
                var mediaPlayer: PlaylistPlayer? = (owner as PlaylistView).player
                if (mediaPlayer != null) {
                    mediaPlayer.playNext()
                }
            }
            // Previous
            CLICKLISTENER_PREVIOUS -> {
                var mediaPlayer: PlaylistPlayer? = (owner as PlaylistView).player
                if (mediaPlayer != null)
                    mediaPlayer.playPrevious()
            }
        // Play / Pause
            CLICKLISTENER_PLAYPAUSE -> {
                var mediaPlayer: PlaylistPlayer? = (owner as PlaylistView).player
                if (mediaPlayer != null) {
                    // An uninitialized player has nothing to pause or resume, so this button
                    // starts playback by advancing instead.
                    if (!mediaPlayer.isInitialized) {
                        // player not initialized yet: move on to the next item
                        mediaPlayer.playNext()
                    } else {
                        // normal playlist handling
                        (owner as PlaylistView).mediaController?.doPauseResume()
                    }
                }
            }
            else -> { throw NullPointerException()}
        }
    }

    companion object {
        internal const val CLICKLISTENER_NEXT = 0
        internal const val CLICKLISTENER_PREVIOUS = 1
        internal const val CLICKLISTENER_PLAYPAUSE = 2
    }
}
