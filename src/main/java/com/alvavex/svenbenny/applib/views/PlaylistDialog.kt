/*
 * Hosts a PlaylistView in a title-less, retained DialogFragment and hands it a PlaylistPlayer. The
 * player can arrive before or after the view exists: setPlayer stores it and forwards it if the
 * view is there, and onCreateView forwards a stored player to each new view. Since newInstance
 * turns on retainInstance, the stored player survives configuration changes and reaches the
 * recreated view.
 */
package com.alvavex.svenbenny.applib.views

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

class PlaylistDialog : DialogFragment() {
    private var mPlaylistView: PlaylistView? = null
    private var mPlayer: PlaylistPlayer? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window!!
        // Sets the enter and exit animations on this dialog's window before it is shown.
        window.attributes.windowAnimations = R.style.PlaylistAnimationStyle
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.playlist_dialog, container, false) as ViewGroup
        mPlaylistView = view.findViewById<View>(R.id.playlistView) as PlaylistView
        // A dialog restored after the process was killed has no player until setPlayer is called.
        mPlayer?.let { mPlaylistView!!.setPlayer(it) }
        return view
    }

    override fun onDestroyView() {
        // Clear the dismiss message of a retained dialog before its view goes away
        if (dialog != null && retainInstance) {
            // Copied to a local because dialog is a platform getter and cannot be smart-cast.
            val dialog = dialog
            if (dialog != null) {
                dialog.setDismissMessage(null)
            }
        }
        super.onDestroyView()
    }

    fun setPlayer(player: PlaylistPlayer) {
        mPlayer = player

        // Before onCreateView the player is only stored and is passed on when the view is built.
        if (mPlaylistView != null) {
            mPlaylistView!!.setPlayer(mPlayer!!)
        }
    }

    companion object {
        private val LOG_TAG = PlaylistDialog::class.java!!.simpleName

        fun newInstance(): PlaylistDialog {
            val dialog = PlaylistDialog()
            // Theme 0 keeps the default dialog theme while STYLE_NO_TITLE removes the title bar.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            dialog.retainInstance = true
            return dialog
        }
    }
}
