/*
 * Lists the items of a PlaylistPlayer and marks the playing one, plus a media controller whose
 * buttons drive the same player. onFinishInflate builds the adapter and controller once. The
 * player setter then refills the adapter and rebinds the controller, and the player's state
 * callbacks refresh the playing row and the controller. The view registers itself as the player's
 * state listener when a player is assigned and on attach, and unregisters when the player is
 * replaced or the view is detached.
 */
package com.alvavex.designd.playlist.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle),
        AlvavexMediaPlayer.OnMediaStateChangedListener {

    companion object {
        const val TAG = "PlaylistView"
    }

    /**
     * Assign only after inflation. The adapter fill is skipped while playlistAdapter is null, but
     * mediaController is dereferenced in every case.
     */
    var player: PlaylistPlayer? = null
        set(value) {
            // Detach from the previous player first
            field?.setOnMediaStateChangedListener(null)

            field = value

            value?.setOnMediaStateChangedListener(this)

            // init underlying data structures for playlist ListView
            playlistAdapter?.let { adapter ->
                adapter.clear()

                if (value != null) {
                    val playlist = ArrayList<MediaMetaData>()
                    // For an empty player the range 0..-1 is empty and the adapter stays cleared.
                    // With three items it copies metadata for indexes 0, 1 and 2 in order, so list
                    // positions match player indexes.
                    for (i in 0..value.count() - 1) {
                        playlist.add(value.getMetadata(i))
                    }
                    adapter.addAll(playlist)

                    with(adapter) {
                        // Sets the row that getView highlights, and notifyDataSetChanged redraws
                        // all rows so the old highlight goes away.
                        this.playingIndex = value.currentItemIndex
                        notifyDataSetChanged()
                    }
                }
            }

            mediaController!!.setMediaPlayer(field)
        }

    private var playlistAdapter: PlaylistItemAdapter? = null
    var mediaController: AlvavexMediaControllerView? = null
    private var playlistListView: ListView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Skipped in the layout editor, which leaves the adapter, list and controller unset.
        if (isInEditMode) return

        playlistListView = findViewById<ListView>(R.id.playlistList)

        // init underlying data structures for playlist ListView
        val playlist = ArrayList<MediaMetaData>()
        // If a player is already set, its items seed the list. Otherwise the list starts empty
        // until the player setter fills it.
        player?.run {
            for (i in 0..this.count() - 1) {
                playlist.add(this.getMetadata(i))
            }
        }

        playlistAdapter = PlaylistItemAdapter(context, R.layout.playlist_item, playlist)
        playlistListView!!.adapter = playlistAdapter
        playlistListView!!.setOnItemClickListener({ parent, view, position, id ->
            player?.run {
                // Tapping the playing row toggles between pause and start. Tapping any other row
                // jumps to that index, which works because rows are in player index order.
                if (this.currentItemIndex == position) {
                    if (this.isPlaying) {
                        this.pause()
                    } else {
                        this.start()
                    }
                } else {
                    this.play(position)
                }
            }
        })

        // mediacontroller
        mediaController = findViewById<AlvavexMediaControllerView>(R.id.playlistMediaController)
        mediaController!!.setMediaPlayer(player)
        // Both listeners hold this view as owner and read player when clicked, so they need no
        // rebinding when the player changes.
        mediaController!!.setPrevNextListeners(PlaylistControlClickListener(PlaylistControlClickListener.CLICKLISTENER_NEXT, this),
                PlaylistControlClickListener(PlaylistControlClickListener.CLICKLISTENER_PREVIOUS, this))

        player?.let {
            playlistAdapter?.run {
                playingIndex = it.currentItemIndex
                notifyDataSetChanged()
            }
        }

        mediaController!!.setPlayPauseButtonListener(PlaylistControlClickListener(PlaylistControlClickListener.CLICKLISTENER_PLAYPAUSE, this))
        mediaController!!.forceUpdate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers again on reattach, mirroring the removal in onDetachedFromWindow, so a
        // detached view gets no state callbacks.
        player?.setOnMediaStateChangedListener(this)
    }

    override fun onDetachedFromWindow() {
        player?.setOnMediaStateChangedListener(null)
        super.onDetachedFromWindow()
    }

    /**
     * All three state callbacks do the same refresh: they recompute the playing row from the
     * player and redraw the list and the controller.
     */
    override fun onStart(mmp: AlvavexMediaPlayer) {
        playlistAdapter!!.run {
            // Falls back to -1 when there is no player. That matches no position, so every row
            // loses its highlight.
            playingIndex = player?.currentItemIndex ?: -1
            notifyDataSetChanged()
        }
        mediaController!!.forceUpdate()
    }

    override fun onStop(mmp: AlvavexMediaPlayer) {
        playlistAdapter!!.run {
            playingIndex = player?.currentItemIndex ?: -1
            notifyDataSetChanged()
        }
        mediaController!!.forceUpdate()
    }

    override fun onPause(mmp: AlvavexMediaPlayer) {
        playlistAdapter!!.run {
            playingIndex = player?.currentItemIndex ?: -1
            notifyDataSetChanged()
        }
        mediaController!!.forceUpdate()
    }

    /**
     * An inner class, so getView can read the outer player and resources. items is the list handed
     * to ArrayAdapter, so clear and addAll on the adapter change what getView indexes.
     */
    inner class PlaylistItemAdapter(context: Context, resource: Int, val items: ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, resource, items) {
        /**
         * Position of the row drawn as playing, with -1 meaning none.
         */
        var playingIndex = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            /*
        Fills the listview resource "playlist_item" with the current item's information
        (parent is the surrounding ListView)
         */

            // If a previously used View is offered here we can save time by reusing it
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false)
            val resources = this@PlaylistView.resources
            val currentItem = items[position]

            val top = view.findViewById(R.id.playlistItemTextTopLine) as TextView
            // A missing title falls back to a localized placeholder.
            top.text = currentItem.mTitle ?: resources!!.getString(R.string.playlist_unknown_title)

            val bottom = view.findViewById(R.id.playlistItemTextBottomLine) as TextView
            // The bottom line always reads artist, separator, album, and each null part is
            // replaced by its unknown placeholder. For artist X with no album it reads X, the
            // separator, then the unknown-album text.
            bottom.text = if (currentItem.mArtist != null) (
                    currentItem.mArtist + " " + resources.getString(R.string.playlist_artist_album_separator) + " " +
                            if (currentItem.mAlbum != null) currentItem.mAlbum else resources.getString(R.string.playlist_unknown_album)
                    )
            else (
                    if (currentItem.mAlbum != null) resources.getString(R.string.playlist_unknown_artist) + " " + resources.getString(R.string.playlist_artist_album_separator) + " " +
                            currentItem.mAlbum
                    else resources.getString(R.string.playlist_unknown_artist) + " " + resources.getString(R.string.playlist_artist_album_separator) + " " +
                            resources.getString(R.string.playlist_unknown_album)
                    )

            // duration hh:mm:ss
            val intDuration = try {
                // A non-numeric duration becomes 0 and is shown as 00:00.
                Integer.valueOf(currentItem.mDuration);
            } catch (e: NumberFormatException) {
                0
            };
            // Durations are in milliseconds. 3725000 gives hours 1, minutes 2 and seconds 5 and
            // prints 1:02:05, while 185000 has no hours and prints 03:05.
            val seconds = intDuration / 1000 % 60
            val minutes = intDuration / 1000 / 60 % 60
            val hours = intDuration / 1000 / 3600
            val durationStr = if (hours > 0) (
                    String.format("%d:%02d:%02d", hours, minutes, seconds))
            else (
                    String.format("%02d:%02d", minutes, seconds))
            val totalTime = view.findViewById(R.id.playlistItemTotalTime) as TextView
            totalTime.text = durationStr

            // playing indicator
            val playingIndicator = view.findViewById(R.id.playlistItemPlayingIndicator) as ImageView
            var textColor = resources.getColor(R.color.playlist_text)
            // Rows are recycled through convertView, so each branch sets the indicator,
            // background, height, selection and color again rather than relying on defaults.
            if (playingIndex == position) {
                // The icon follows the player's current state: pause while playing, play
                // otherwise.
                if (player?.isPlaying == true) {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_pause_black_24dp, null))
                } else {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_play_arrow_black_24dp, null))
                }

                // Show other visual effects
                view.setBackgroundColor(resources.getColor(R.color.playlist_item_selected))
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_selected).toInt()
                top.isSelected = true
                textColor = resources.getColor(R.color.playlist_text_selected)
                bottom.isSelected = true
            } else {
                playingIndicator.visibility = View.INVISIBLE
                // Color 0 is fully transparent, which removes the selected background a recycled
                // row may still carry.
                view.setBackgroundColor(0)
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                top.isSelected = false
                bottom.isSelected = false
            }

            // Applied after both branches so the color chosen above reaches all three text views.
            top.setTextColor(textColor)
            bottom.setTextColor(textColor)
            totalTime.setTextColor(textColor)

            return view
        }
    }
}
