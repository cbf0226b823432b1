/*
 * Hosts a PlaylistView in a plain retained fragment and hands over the player the same way the
 * dialog does. The setter forwards the player to the view only after inflation, and onCreateView
 * passes on any player that was set earlier.
 */
package com.alvavex.designd.playlist.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alvavex.designd.playlist.view.PlaylistView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

class PlaylistFragment: Fragment() {

    companion object {
        fun newInstance(): PlaylistFragment {
            val f = PlaylistFragment()
            f.retainInstance = true
            return f
        }
    }

    private var playlistView: PlaylistView? = null

    var player: PlaylistPlayer? = null
        set(value) {
            field = value
            if (playlistView != null) playlistView!!.player = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_playlist, container, false) as ViewGroup
        playlistView = root.findViewById<PlaylistView>(R.id.playlistView)
        // onFinishInflate has already run inside inflate, so the view's controller exists and its
        // player setter can use it.
        playlistView!!.player = player
        return root
    }
}
