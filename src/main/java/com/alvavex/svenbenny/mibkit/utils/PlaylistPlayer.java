package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps an ordered list of uris plus a uri-to-item map; both must change together. mCurrentItem is
 * -1 when nothing is selected.
 */
public class PlaylistPlayer extends AlvavexMediaPlayer {

  /**
   * Debugging Logging Tag
   */
  public static final String LOG_TAG = PlaylistPlayer.class.getSimpleName();
  public Context mContext = null;
  
  public Map<Uri, PlaylistItem> mPlaylistItems = new HashMap<Uri, PlaylistItem>();
  public List<Uri> mPlaylist = new ArrayList<Uri>();
  public int mCurrentItem = -1;

  /**
   * 
   * Playlist Player constructor
   * @param context
   * @param audioChannel
   */
  public PlaylistPlayer(Context context, int audioChannel) {
    super(context, audioChannel);
    mContext = context;
  }

  /**
   * Appends a Uri to the playlist. The uri can be local (file://) or remote (e.g. http://)
   * @param uri
   */
  public void append (Uri uri){
    PlaylistItem item = new PlaylistItem();
    item.mUri = uri;
    append(item);
  }

  /**
   * Appends a Playlist item to the playlist
   * @param item
   */
  public void append (PlaylistItem item){
    // A failed setDataSource is only logged; the item is still added with whatever metadata the
    // retriever yields.
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    try {
    	mediaMetadataRetriever.setDataSource(mContext, item.mUri);
    }
    catch (IllegalArgumentException ex) {
      LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", ex);
    }
    catch (SecurityException ex) {
      LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", ex);
    }

    item.mMetaData = new MediaMetaData();
    item.mMetaData.setData(mediaMetadataRetriever);
    
    // Appending a uri already present adds a second list entry but replaces the single map entry,
    // so both entries play the newer item and removing one entry drops the item for both.
    mPlaylist.add(item.mUri);
    mPlaylistItems.put(item.mUri, item);
  }

  /**
   * Appends an AudioPlaylistEvent to the playlist
   * @param event
   */
  public void append (AudioPlaylistEvent event) {
    PlaylistItem item = new PlaylistItem();
    item.mLoop = event.mLoop;
    item.mUri = event.mUri;
    append(item);
  }

  /**
   * Removes the specified uri from the playlist
   */
  public void remove(Uri uri) {
    int index = mPlaylist.indexOf(uri);
    mPlaylistItems.remove(uri);
    // List.remove(Object) drops only the first occurrence of the uri.
    mPlaylist.remove(uri);
    if (index >= 0 && index < mCurrentItem) {
      mCurrentItem--;
    }
  }

  /**
   * Removes the specified index from the playlist
   * @param index The index of the item to remove
   */
  public void remove (int index){
    LogUtils.d(LOG_TAG, "removeItem" + index);

    // Throws IndexOutOfBoundsException for an invalid index before anything is removed.
    mPlaylistItems.remove(mPlaylist.get(index));
    mPlaylist.remove(index);
    if (index < mCurrentItem) {
      mCurrentItem--;
    }
  }

  /**
   * Returns the number of items in the Playlist
   */
  public int count (){
    return mPlaylist.size();
  }

  /**
   * Deletes the playlist; stops playing if resetPlayerUris is set
   */
  public void clearPlaylist(boolean resetPlayerUris) {
	LogUtils.d(LOG_TAG, "clearPlaylist");
	  
    mPlaylistItems.clear();
    mPlaylist.clear();

    if(resetPlayerUris){
      stop();
      mCurrentItem = -1;
    }
  }

  // Playback methods

  /**
   * Starts playing the next index, if it is available
   */
  public void playNext (){
	LogUtils.d(LOG_TAG, "playNext");

	int next = mCurrentItem + 1;
    // On the last item, or on an empty list, this does nothing; it does not wrap around.
    if (next <= mPlaylist.size() - 1){
      play(next);
    }
  }

  /**
   * Stops playing the playlist and starts playing from the previous index, if it is available
   */
  public void playPrevious (){
	LogUtils.d(LOG_TAG, "playPrevious");
	
    int previous = mCurrentItem - 1;
    if (previous >= 0){
      play(previous);
    }
  }

  /**
   * Returns the current playlist index being played
   */
  public int getCurrentItemIndex () {
    return mCurrentItem;
  }

  /**
   * Initializes the MediaPlayer with the specified Uri. The uri can be local (file://) or remote (e.g. http://)
   * @param uri
   */
  public void play (Uri uri){
    LogUtils.d(LOG_TAG, "play " + uri.toString());

    final PlaylistItem item = mPlaylistItems.get(uri);

    if (item == null){
      LogUtils.w(LOG_TAG, "unable to find PlaylistItem for " + uri.toString());
      return;
    }

    // Uses the first list position of the uri, so duplicates always resolve to the earlier entry.
    mCurrentItem = mPlaylist.indexOf(uri);
    if (mCurrentItem < 0) return;
    
    // A failed initialize clears the selection so next and previous start from the beginning
    // again.
    if(!initialize(item.mUri, item.mLoop, true)){
      mCurrentItem = -1;
    }

  }

  /**
   * Initializes the MediaPlayer of the item at the specified index. If the index is out of bounds then nothing will be done.
   * @param index
   */
  public void play (int index){
    LogUtils.d(LOG_TAG, "play " + index);

    if (index < 0 || index >= mPlaylist.size()){
      LogUtils.w(LOG_TAG, "item not within 0...Playlist.size-1 range");
      return;
    }

    final PlaylistItem item = mPlaylistItems.get(mPlaylist.get(index));

    if (item == null){
      LogUtils.w(LOG_TAG, "unable to find PlaylistItem for " + mPlaylist.get(index).toString());
      return;
    }

    mCurrentItem = index;
    if(!initialize(item.mUri, item.mLoop, true)){
      mCurrentItem = -1;
    }

  }

  /**
   * Returns the metadata of the item at the specified index, or null if there is none
   * @param index
   */
  public MediaMetaData getMetadata (int index){
    if (index < 0 || index > mPlaylist.size() - 1) return null;

    final PlaylistItem item = mPlaylistItems.get(mPlaylist.get(index));

    return item != null ? item.mMetaData : null;
  }

  @Override
  public void onCompletion() {
    // Advances automatically on track end; playback stops after the last item.
    final int next = mCurrentItem + 1;

    if (next <= mPlaylist.size() - 1){
      play(next);
    }
  }
  
  public boolean hasItem(PlaylistItem item){
    return mPlaylistItems.containsValue(item);
  }
  
  public boolean hasItem(Uri uri){
    return mPlaylistItems.containsKey(uri);
  }
  
  public void handleEvent(AudioPlaylistEvent event) {
    LogUtils.d(LOG_TAG, "got playlist event, uri: " + event.mUri + " action: " + event.mAction + " looping: " + event.mLoop);
    // onPlayer means the event targets the uri currently loaded in the player; a null event uri
    // always targets the player.
    boolean onPlayer = (mUri != null && mUri.equals(event.mUri)) 
        || (event.mUri == null); 

    // If no action was specified, we use following logic
    // uri==null -> uri of mediaplayer
    // action==null -> toggle play/pause
    if (event.mAction == null) {
      // Without an action, the player's own uri toggles between play and pause, and any other uri
      // is played.
      if (event.mUri == null) {
        // uri was of media player, null equals media player
        // but, possibly player was not initialized?
        if (mUri == null) 
          return; // no uri = no player
        
        if (isPlaying()) {
          event.mAction = "pause";
        }  else {
          event.mAction = "play";
        }
      }
      else if (event.mUri.equals(mUri)) 
        if (isPlaying()) {
          event.mAction = "pause";
        }  else {
          event.mAction = "play";
        }
      else {
        event.mAction = "play";
      }
    }
    
    // The action is compared without case, so "Play" and "PLAY" behave the same. An unknown action
    // does nothing.
    if (event.mAction.equalsIgnoreCase("add")) {
      append(event);
      LogUtils.d(LOG_TAG, "Added, playlist size is now: " + mPlaylist.size());
    }
    else if (event.mAction.equalsIgnoreCase("remove")) {
      if (onPlayer) {
        stop();
      }
      remove(event.mUri);
    }
    else if (event.mAction.equalsIgnoreCase("play")){
      if (onPlayer){
        // just resume
        start();
      }
      else {
        //play content
        int i = mPlaylist.indexOf(event.mUri); 
          play(i);
      }
    }
    else if (event.mAction.equalsIgnoreCase("pause")){
      if (onPlayer){
        pause();
      }
    }
    else if (event.mAction.equalsIgnoreCase("stop")){
      if (onPlayer){
        stop();
      }
    }    
  }
}
