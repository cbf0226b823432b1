/*
 * Shows a playlist in a PlaylistView and manages the action bar while that view is on screen. A
 * player may be supplied before or after the view exists. setPlayer stores it and passes it on if
 * the view is built, and onCreateView hands any stored player to each new view. onCreateView turns
 * up navigation off, and onDestroyView turns it back on and posts a
 * ToggleMenuItemVisibilityEvent(0) on the default EventBus.
 */
package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.views.PlaylistView
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import de.greenrobot.event.EventBus

/**
 * @suppress
 */
class PlaylistFragment : BaseFragment() {
    /**
     * Created in onCreateView, and null before that.
     */
    private var mPlaylistView: PlaylistView? = null
    /**
     * Kept across view recreation because newInstance sets retainInstance.
     */
    private var mPlayer: PlaylistPlayer? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The flag passed in is not used by the override below, which always passes false to the
        // activity.
        showPullToRefresh(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.playlistActionBarTitle)
        // The host activity must be a AlvaVexActivity with a support action bar, or the cast or !!
        // throws.
        val actionBar: ActionBar = (activity as AlvaVexActivity).getSupportActionBar()!!
        actionBar.setDisplayHomeAsUpEnabled(false)

        val resultView: ViewGroup = inflater.inflate(R.layout.playlist_fragment, container, false) as ViewGroup
        mPlaylistView = resultView.findViewById(R.id.playlistView) as PlaylistView
        // A fragment restored after the process was killed has no player until setPlayer is called.
        mPlayer?.let { mPlaylistView!!.setPlayer(it) }

        return resultView
    }

    /**
     * Reverses the setDisplayHomeAsUpEnabled(false) from onCreateView. It runs before super so the
     * activity is still reachable.
     */
    override fun onDestroyView() {
        val actionBar: ActionBar = (activity as AlvaVexActivity).getSupportActionBar()!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(0))

        super.onDestroyView()
    }

    /**
     * Works in either order relative to onCreateView. With no view yet, the player is only stored,
     * and onCreateView applies it later.
     */
    fun setPlayer(player: PlaylistPlayer) {
        mPlayer = player
        if (mPlaylistView != null) {
            mPlaylistView!!.setPlayer(mPlayer!!)
        }
    }

    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }



    companion object {
        @JvmField
        val LOG_TAG: String = PlaylistFragment::class.java.getSimpleName()

        fun newInstance(): PlaylistFragment {
            val fragment: PlaylistFragment = PlaylistFragment()
            // The retained instance keeps mPlayer through configuration changes while its view is
            // rebuilt, so onCreateView can re-attach the same player.
            fragment.retainInstance = true

            return fragment
        }
    }
}
