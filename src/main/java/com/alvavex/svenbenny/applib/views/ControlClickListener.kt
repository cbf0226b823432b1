/*
 * Turns a click on a playlist control button into a call on the PlaylistView's player, picked by
 * the kind fixed at construction. Each branch does nothing while the view has no player.
 */
package com.alvavex.svenbenny.applib.views

import android.view.View

/**
 * Class to handle clicks on playlist control buttons (play/pause, next, prev)
 */
internal class ControlClickListener(// specify which kind of button was clicked
        private val kind: Kind,
        private val playlistView: PlaylistView) : View.OnClickListener {

    enum class Kind {
        PREV,
        NEXT,
        PLAY_PAUSE
    }

    override fun onClick(view: View?) {
        when (kind) {
            Kind.NEXT -> if (playlistView.mPlayer != null) {
                playlistView.mPlayer!!.playNext()
            }
            Kind.PLAY_PAUSE -> if (playlistView.mPlayer != null) {
                // A player that is not yet initialized is started by advancing to the next item,
                // not by toggling pause.
                if (playlistView.mPlayer!!.isInitialized) {
                    playlistView.mMediaController!!.doPauseResume()
                } else {
                    playlistView.mPlayer!!.playNext()
                }
            }
            Kind.PREV -> if (playlistView.mPlayer != null) {
                playlistView.mPlayer!!.playPrevious()
            }
        }
    }
}
