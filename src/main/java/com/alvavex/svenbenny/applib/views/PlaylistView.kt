/*
 * Shows a PlaylistPlayer's items as a list above a media controller, and highlights and enlarges
 * the row at the player's current index. PlaylistAdapter builds each row from the item's metadata,
 * and the controller's prev, next and play/pause buttons reach the player through
 * ControlClickListener. The view registers itself as the player's state listener when it is
 * attached and in setPlayer. Each state callback re-selects the current row and refreshes the
 * controller. The player may be set before or after inflation: onFinishInflate loads any player
 * already present, and setPlayer refills an adapter that already exists.
 */
package com.alvavex.svenbenny.applib.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

/**
 * A View that implements a Playlist. The current item is highlighted.
 */
class PlaylistView : LinearLayout, AlvavexMediaPlayer.OnMediaStateChangedListener {

    var mPlaylistListView: ListView? = null
    var mPlaylistAdapter: PlaylistAdapter? = null
    var mPlayer: PlaylistPlayer? = null
    var mMediaController: AlvavexMediaControllerView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In the layout editor the child views and player are not wired up, so nothing below runs.
        if (isInEditMode) {
            return
        }

        mPlaylistListView = findViewById<View>(R.id.playlistList) as ListView
        val items = ArrayList<MediaMetaData>()
        // The player is usually not set yet at inflation, so the list starts empty and setPlayer
        // fills it later.
        if (mPlayer != null) {
            for (i in 0 until mPlayer!!.count()) {
                items.add(mPlayer!!.getMetadata(i))
            }
        }
        mPlaylistAdapter = PlaylistAdapter(context, R.layout.playlist_item, items)
        mPlaylistListView!!.setAdapter(mPlaylistAdapter)
        // Tapping the row that is already current toggles play and pause. Tapping any other row
        // starts playback at that position.
        mPlaylistListView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (mPlayer == null) {
                    return
                }
                if (mPlayer!!.currentItemIndex == position) {
                    if (mPlayer!!.isPlaying) {
                        mPlayer!!.pause()
                    } else {
                        mPlayer!!.start()
                    }
                    return
                }
                mPlayer!!.play(position)
            }
        })
        mMediaController = findViewById<View>(R.id.playlistMediaController) as AlvavexMediaControllerView
        // This may pass a null player. setPlayer passes the real one again once it is set.
        mMediaController!!.setMediaPlayer(mPlayer)
        mMediaController!!.setPrevNextListeners(
                ControlClickListener(ControlClickListener.Kind.NEXT, this),
                ControlClickListener(ControlClickListener.Kind.PREV, this))
        if (mPlayer != null) {
            mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        }
        mMediaController!!.setPlayPauseButtonListener(
                ControlClickListener(ControlClickListener.Kind.PLAY_PAUSE, this))
        // Brings the controller's buttons and progress in line with the player's state right away.
        mMediaController!!.forceUpdate()
    }

    /**
     * The state callbacks dereference the adapter, player and controller without checks, so they
     * rely on inflation having finished before the player reports a change.
     */
    override fun onPause(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        mMediaController!!.forceUpdate()
    }

    override fun onStart(mmp: AlvavexMediaPlayer) {
        LogUtils.d(LOG_TAG, "onStart")
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        mMediaController!!.forceUpdate()
    }

    override fun onStop(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
        mMediaController!!.forceUpdate()
    }

    /**
     * Tying registration to window attachment keeps a detached view from being called back and
     * redrawn.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mPlayer?.setOnMediaStateChangedListener(this)
    }

    override fun onDetachedFromWindow() {
        mPlayer?.setOnMediaStateChangedListener(null)
        super.onDetachedFromWindow()
    }

    /**
     * Sets the PlaylistPlayer that should be controlled.
     *
     * @param player The PlaylistPlayer to be controlled.
     */
    fun setPlayer(player: PlaylistPlayer) {
        // Unregisters the previous player so it no longer calls back into this view.
        if (mPlayer != null) {
            mPlayer!!.setOnMediaStateChangedListener(null)
        }
        mPlayer = player
        mPlayer!!.setOnMediaStateChangedListener(this)
        // Before inflation the adapter does not exist, and onFinishInflate loads the items
        // instead.
        if (mPlaylistAdapter != null) {
            mPlaylistAdapter!!.clear()
            if (mPlayer != null) {
                val items = ArrayList<MediaMetaData>()
                for (i in 0 until mPlayer!!.count()) {
                    items.add(mPlayer!!.getMetadata(i))
                }
                mPlaylistAdapter!!.addAll(items)
                mPlaylistAdapter!!.setSelectedIndex(mPlayer!!.currentItemIndex)
            }
        }
        if (mMediaController != null) {
            mMediaController!!.setMediaPlayer(mPlayer)
        }
    }

    /**
     * Inner so that getView can read the outer view's mPlayer to decide whether the playing
     * indicator shows.
     */
    inner class PlaylistAdapter(
            context: Context,
            resource: Int,
            items: ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, resource, items) {

        /**
         * ArrayAdapter is built on this same list, so clear and addAll in setPlayer also change
         * what getView reads here.
         */
        val items: ArrayList<MediaMetaData>

        /**
         * Starts at 0, so the first row is highlighted until the player's current index is set.
         */
        private var selectedIndex: Int = 0

        init {
            this.items = items
        }

        /**
         * Redraws every visible row, because both the old and the new selected row change
         * appearance.
         */
        fun setSelectedIndex(index: Int) {
            LogUtils.d(LOG_TAG, "setSelectedIndex " + index)
            selectedIndex = index
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            // A recycled row is reused as it is. Every field below is reset on each call so no
            // state is left over from its last position.
            if (row == null) {
                val inflater = LayoutInflater.from(context)
                row = inflater.inflate(R.layout.playlist_item, parent, false)
            }
            val res = resources
            val data = items[position]
            val playingIndicator = row!!.findViewById<View>(R.id.playlistItemPlayingIndicator) as ImageView
            val textTopLine = row.findViewById<View>(R.id.playlistItemTextTopLine) as TextView
            // A missing title shows a placeholder string instead of an empty line.
            val title = if (data.mTitle == null)
                res.getString(R.string.playlist_unknown_title)
            else
                data.mTitle
            textTopLine.text = title
            val textBottomLine = row.findViewById<View>(R.id.playlistItemTextBottomLine) as TextView
            var artistAlbum: String
            // The bottom line always reads artist, separator, album, with a placeholder for
            // whichever part is missing.
            if (data.mArtist != null) {
                artistAlbum = (data.mArtist + " "
                        + res.getString(R.string.playlist_artist_album_separator) + " ")
                if (data.mAlbum != null) {
                    artistAlbum += data.mAlbum
                } else {
                    artistAlbum += res.getString(R.string.playlist_unknown_album)
                }
            } else {
                if (data.mAlbum != null) {
                    artistAlbum = (res.getString(R.string.playlist_unknown_artist) + " "
                            + res.getString(R.string.playlist_artist_album_separator) + " "
                            + data.mAlbum)
                } else {
                    artistAlbum = (res.getString(R.string.playlist_unknown_artist) + " "
                            + res.getString(R.string.playlist_artist_album_separator) + " "
                            + res.getString(R.string.playlist_unknown_album))
                }
            }
            textBottomLine.text = artistAlbum

            var duration = 0
            // mDuration is parsed as a count of milliseconds. A value that cannot be parsed leaves
            // the duration at 0 and shows "00:00".
            try {
                duration = Integer.valueOf(data.mDuration)
                duration /= 1000 // convert to seconds
            } catch (e: NumberFormatException) {
            }

            val durationSec = duration
            // For example, 3725000 ms becomes 3725 s, giving 5 seconds, 62 % 60 = 2 minutes and 1
            // hour, shown as "1:02:05". 125000 ms gives "02:05", because the hour is dropped when
            // it is zero.
            val seconds = durationSec % 60
            var durationMin = durationSec / 60
            durationMin %= 60
            val durationHour = durationSec / 3600

            var timeText = if (durationHour > 0)
                String.format("%d:%02d:%02d", durationHour, durationMin, seconds)
            else
                String.format("%02d:%02d", durationMin, seconds)

            val totalTimeTv = row.findViewById<View>(R.id.playlistItemTotalTime) as TextView
            totalTimeTv.text = timeText

            var colorTitle = res.getColor(R.color.playlist_text)
            // Only the selected row shows the indicator, and only while the player is playing. It
            // also gets the highlight background, the taller height and the selected text color.
            if (selectedIndex == position) {
                if (mPlayer!!.isPlaying) {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(res.getDrawable(R.drawable.playlist_item_playing))
                } else {
                    playingIndicator.visibility = View.INVISIBLE
                }
                row.setBackgroundColor(res.getColor(R.color.playlist_item_selected))
                // The height is changed on the row's existing layout params object, which the
                // inflate call against the parent gave it.
                val layoutParams = row.layoutParams
                layoutParams.height = res.getDimension(R.dimen.playlistItem_height_selected).toInt()
                textTopLine.isSelected = true
                colorTitle = res.getColor(R.color.playlist_text_selected)
                textBottomLine.isSelected = true
            } else {
                playingIndicator.visibility = View.INVISIBLE
                row.setBackgroundColor(Color.TRANSPARENT)
                val layoutParams = row.layoutParams
                // Unselected rows are reset to the normal height so a recycled selected row does
                // not stay tall.
                layoutParams.height = res.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                textTopLine.isSelected = false
                textBottomLine.isSelected = false
            }
            // colorTitle keeps the normal text color unless the selected branch replaced it, so
            // all three text views match the row's state.
            textTopLine.setTextColor(colorTitle)
            textBottomLine.setTextColor(colorTitle)
            totalTimeTv.setTextColor(colorTitle)

            return row
        }
    }

    companion object {

        /**
         * Exposed as a plain static field so that Java code can read the tag without going through
         * the companion.
         */
        @JvmField
        val LOG_TAG: String = PlaylistView::class.java.simpleName
    }
}
