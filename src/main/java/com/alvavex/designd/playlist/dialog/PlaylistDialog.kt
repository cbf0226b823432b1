/*
 * Shows a PlaylistView in a retained dialog with no title that opens with the playlist window
 * animation. The player can be set at any time. The setter stores it and forwards it to the view
 * once the view exists, and onCreateView hands the stored player to the new view, so the two calls
 * can come in either order.
 */
package com.alvavex.designd.playlist.dialog

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.playlist.view.PlaylistView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

class PlaylistDialog: DialogFragment() {

    companion object {
        fun newInstance(): PlaylistDialog {
            val f = PlaylistDialog()
            f.setStyle(STYLE_NO_TITLE, 0)
            // Retained instances keep the player field when the view is recreated, and
            // onCreateView passes that player on again.
            f.retainInstance = true
            return f
        }
    }

    private var playlistView: PlaylistView? = null

    var player: PlaylistPlayer? = null
        set(newPlayer) {
            field = newPlayer
            playlistView?.player = newPlayer

            Log.d("PD", "player count: " + player?.count() + " view==null: " + (playlistView == null))
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.attributes?.windowAnimations = R.style.PlaylistAnimationStyle
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_playlist, container, false) as ViewGroup
        playlistView = root.findViewById<PlaylistView>(R.id.playlistView)
        playlistView!!.player = player
        Log.d("PD", "player count: " + player?.count())

        return root
    }

    override fun onDestroyView() {
        // A retained dialog fragment lives on after its view is destroyed. Clearing the dismiss
        // message stops that teardown from being reported as a dismissal.
        if (dialog != null && retainInstance)
            dialog?.setDismissMessage(null);
        super.onDestroyView()
    }
}
