/*
 * Wraps one Android MediaPlayer in a lifecycle. initialize builds a fresh player, wires its
 * callbacks to optional outside listeners, sets the data source, and prepares it: asynchronously
 * for http or https URIs, synchronously otherwise. onPrepared then applies a pending seek, the
 * surface and auto-start. Calls made before preparation (start, pause, stop, seekTo) only record
 * intent in mAutoStart and mSeekTo. destroy releases the player and resets the flags; it runs at
 * the start of each initialize, on completion, on stop and on errors no listener handles. When
 * VideoViewServiceHandler.checkIfVideo accepts the URI and background video is enabled in
 * ConfigPrefs, start, pause, destroy and auto-start also send action strings to that handler.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Surface;

import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;

import java.io.IOException;

public class AlvavexMediaPlayer {

  /**
   * Id for a player without one; restoreState falls back to it when its Bundle has no "id".
   */
  static public int NO_ID = -1;
  static public String LOG_TAG = "AlvavexMediaPlayer";

  /**
   * Always the application context, taken from the given context in the constructor.
   */
  public final Context mContext;

  public MediaPlayer mPlayer;
  /**
   * True only from onPrepared until the next destroy; it gates every call that needs a prepared
   * player.
   */
  public boolean mInitialized;

  public int mId = NO_ID;
  public Surface mSurface;

  public Uri mUri;
  /**
   * Zero means no session yet. The first initialize captures the player's session, and destroy
   * never clears it, so later players reuse the same session.
   */
  public int mAudioSession;

  public boolean mLooping;
  public boolean mAutoStart;
  /**
   * When set, start seeks to 0 before playing, so each start plays from the beginning.
   */
  public boolean mRestartOnToggle;

  /**
   * Pending position in milliseconds, applied once in onPrepared and then reset to 0; 0 means no
   * pending seek.
   */
  public int mSeekTo;
  public int mBufferPercentage;

  public MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
  public MediaPlayer.OnCompletionListener mOnCompletionListener;
  public MediaPlayer.OnInfoListener mOnInfoListener;
  public MediaPlayer.OnErrorListener mOnErrorListener;
  public MediaPlayer.OnPreparedListener mOnPreparedListener;
  public MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

  public OnMediaStateChangedListener mOnMediaStateChangedListener;

  /**
   * Copies one player's saved entries between Bundles, but only when a uri was saved. Keys are
   * "AlvavexMediaPlayer" plus the id plus a suffix, so id 3 uses "AlvavexMediaPlayer3_uri".
   * Entries missing from inState are copied as false or 0.
   */
  static public void copyInstanceState(Bundle inState, Bundle targetState, int id) {
    String uri = inState.getString("AlvavexMediaPlayer" + id + "_uri", null);
    if (uri != null) {
      targetState.putString("AlvavexMediaPlayer" + id + "_uri", uri);
      targetState.putBoolean("AlvavexMediaPlayer" + id + "_isPlaying", inState.getBoolean("AlvavexMediaPlayer" + id + "_isPlaying"));
      targetState.putBoolean("AlvavexMediaPlayer" + id + "_isLooping", inState.getBoolean("AlvavexMediaPlayer" + id + "_isLooping"));
      targetState.putBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle", inState.getBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle"));
      targetState.putInt("AlvavexMediaPlayer" + id + "_currentPosition", inState.getInt("AlvavexMediaPlayer" + id + "_currentPosition"));
    }
  }

  /**
   * @param context is the base context, however all classes are created with an application context internally
   * @param id      is used to save instance state
   */
  public AlvavexMediaPlayer(Context context, int id) {
    // mRestartOnToggle is not set here and keeps the field default false.
    mId = id;
    mInitialized = false;
    mUri = null;
    mLooping = false;
    mAutoStart = false;
    mSeekTo = 0;
    mContext = context.getApplicationContext();
  }

  /**
   * Defaults are no looping, auto-start on, no restart on toggle, and no seek.
   */
  public boolean initialize(Uri uri) {
    return initialize(uri, false, true, false, 0);
  }

  public boolean initialize(Uri uri, boolean looping, boolean autoStart) {
    return initialize(uri, looping, autoStart, false);
  }

  public boolean initialize(Uri uri, boolean looping, boolean autoStart, boolean restartOnToggle) {
    return initialize(uri, looping, autoStart, restartOnToggle, 0);
  }

  /**
   * Initializes the media player
   *
   * @param uri       file path
   * @param autoStart should the media file be automatically started?
   * @return <code>true</code> if the given file was valid
   */
  public boolean initialize(Uri uri, boolean looping, boolean autoStart, boolean restartOnToggle, int seekTo) {
    // uri must not be null, because it is dereferenced here before anything else.
    LogUtils.d(LOG_TAG, "initialize " + mId + " uri: " + uri.toString() + " looping?" + looping + " autoStart?" + autoStart);
    // Must run before the assignments below, because destroy clears mUri, mLooping and mAutoStart.
    // A pending mSeekTo survives destroy and is kept when the seekTo argument is 0.
    destroy();

    mUri = uri;
    mLooping = looping;
    mRestartOnToggle = restartOnToggle;
    mAutoStart = autoStart;

    mPlayer = new MediaPlayer();
    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

    // Caches the percentage for getBufferPercentage; destroy resets it to 0.
    mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercentage = percent;

        if (mOnBufferingUpdateListener != null) {
          mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
      }
    });
    // Returning true tells MediaPlayer the error was handled. When an outside listener is set, its
    // return value decides that instead, and the player is left alive.
    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {

        LogUtils.w(LOG_TAG, "AlvavexMediaPlayer onError what: " + what + " extra: " + extra + " uri: " + mUri);

        // Delegate to the error listener if set, otherwise destroy the player
        if (mOnErrorListener != null) {
          return mOnErrorListener.onError(mp, what, extra);
        } else {
          destroy();
          return true;
        }
      }
    });

    // Forwards mPlayer rather than mp, and always reports the info as handled.
    mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mOnInfoListener != null) {
          mOnInfoListener.onInfo(mPlayer, what, extra);
        }
        return true;
      }
    });

    mPlayer.setLooping(mLooping);
    // The outside listener runs first and still sees a live player; the player is released by
    // onCompletion right after.
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {

        if (mOnCompletionListener != null) {
          mOnCompletionListener.onCompletion(mp);
        }

        AlvavexMediaPlayer.this.onCompletion();
      }
    });
    mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
      @Override
      public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mOnVideoSizeChangedListener != null) {
          mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
        }
      }
    });

    // Reuses an earlier session id, so effects bound to it keep applying to each new player.
    if (mAudioSession != 0) {
      mPlayer.setAudioSessionId(mAudioSession);
    } else {
      mAudioSession = mPlayer.getAudioSessionId();
    }

    // If the source cannot be opened, the outside error listener gets what=1 and extra=1, the
    // player is released, and the method returns false.
    try {
      mPlayer.setDataSource(mContext, mUri);
    } catch (IOException e) {
      e.printStackTrace();

      if (mOnErrorListener != null) {
        mOnErrorListener.onError(mPlayer, 1, 1);
      }

      destroy();
      return false;
    }

    if (seekTo > 0) {
      mSeekTo = seekTo;
    }

    // Scheme match ignores case, so "HTTPS" streams, while "file", "content" or a URI without a
    // scheme take the synchronous path.
    boolean isStreaming = false;
    String scheme = mUri.getScheme();
    if (scheme != null) {
      isStreaming = scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") ? true : false;
    }

    if (isStreaming) {
      // Returns to the caller before preparation finishes; onPrepared runs later through the
      // listener set below.
      mPlayer.prepareAsync();
      mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          AlvavexMediaPlayer.this.onPrepared(mp);
        }
      });
    } else {
      // Blocks the calling thread until prepared. onPrepared is then called directly, so on
      // success the player is initialized, and may be playing, before initialize returns.
      try {
        mPlayer.prepare();
      } catch (IOException e) {
        e.printStackTrace();

        if (mOnErrorListener != null) {
          mOnErrorListener.onError(mPlayer, 1, 1);
        }

        destroy();
        return false;
      }

      onPrepared(mPlayer);
    }

    // For streams, true only means the source was accepted; preparation can still fail later
    // through onError.
    return true;
  }

  /**
   * After playback ends the player is released, so a later start only sets mAutoStart, and playing
   * again needs a new initialize.
   */
  public void onCompletion() {
    LogUtils.d(LOG_TAG, "onCompletion " + mUri);
    destroy();
  }

  /**
   * Order: mark initialized, apply the pending seek, attach the surface, auto-start once, then
   * notify the outside prepared listener.
   */
  public void onPrepared(MediaPlayer mediaPlayer) {
    LogUtils.d(LOG_TAG, "onPrepared " + mUri);
    mInitialized = true;

    if (mSeekTo > 0) {
      mediaPlayer.seekTo(mSeekTo);
      mSeekTo = 0;
    }

    if (mSurface != null) {
      mPlayer.setSurface(mSurface);
    }

    if (mAutoStart) {
      // The background-video handler is told about the player before playback starts.
      if (VideoViewServiceHandler.checkIfVideo(mContext, mUri) && (ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled())) {
          VideoViewServiceHandler.setIsVideoPlaying(true);
          VideoViewServiceHandler.setPlayer(this);
          VideoViewServiceHandler.setMediaPlayerList(this);
          VideoViewServiceHandler.handleVideoAction();
          VideoViewServiceHandler.handle(mContext, "start_foreground_action");
      }
      mediaPlayer.start();
      if (mOnMediaStateChangedListener != null) {
        mOnMediaStateChangedListener.onStart(this);
      }
      // Auto-start is one-shot; later preparations do not start on their own.
      mAutoStart = false;
    }

    if (mOnPreparedListener != null) {
      mOnPreparedListener.onPrepared(mediaPlayer);
    }
  }

  /**
   * Before preparation the position only replaces mSeekTo. For example, seekTo(5000) while a
   * stream is preparing starts playback at 5000 ms.
   */
  public void seekTo(int to) {
    // The position is remembered only when not yet prepared, so it gets applied in onPrepared().
    if (mInitialized) {
      mPlayer.seekTo(to);
    } else {
      mSeekTo = to;
    }
  }

  /**
   * Before preparation this only sets mAutoStart, so playback begins in onPrepared. Without any
   * player it has no lasting effect, since initialize overwrites mAutoStart from its argument.
   */
  public void start() {
    LogUtils.d(LOG_TAG, "start " + mId);
    if (mInitialized) {
      if (mRestartOnToggle) {
        mPlayer.seekTo(0);
      }
      if (VideoViewServiceHandler.checkIfVideo(mContext, mUri) && (ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled())) {
      		VideoViewServiceHandler.setIsVideoPlaying(true);
	    	  VideoViewServiceHandler.setPlayer(this);
	    	  VideoViewServiceHandler.setMediaPlayerList(this);
		    	VideoViewServiceHandler.handleVideoAction();
	    	  VideoViewServiceHandler.handle(mContext,
	    			"start_foreground_action");
      }
      mPlayer.start();

      if (mOnMediaStateChangedListener != null) {
        mOnMediaStateChangedListener.onStart(this);
      }
    } else {
      // Mark auto start as true, so that it will be started once prepared
      mAutoStart = true;
    }
  }

  /**
   * Before preparation this cancels a pending auto-start instead of pausing.
   */
  public void pause() {
    LogUtils.d(LOG_TAG, "pause " + mId);
    if (mInitialized) {
      mPlayer.pause();
      // Sends the handler its pause action after the player has paused.
      if (VideoViewServiceHandler.checkIfVideo(mContext, mUri) && (ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled())) {
              VideoViewServiceHandler.handle(mContext,
            			"play_pause_action");
        }

      if (mOnMediaStateChangedListener != null) {
        mOnMediaStateChangedListener.onPause(this);
      }
    } else {
      mAutoStart = false;
    }
  }

  /**
   * Stopping releases the player through destroy after the listener is told, so playing again
   * needs initialize. Before preparation it only cancels auto-start.
   */
  public void stop() {
    LogUtils.d(LOG_TAG, "stop " + mId);
    if (mInitialized) {
      mPlayer.stop();

      if (mOnMediaStateChangedListener != null) {
        mOnMediaStateChangedListener.onStop(this);
      }

      destroy();
    } else {
      mAutoStart = false;
    }
  }

  /**
   * Without a player only the flags are reset, so repeated calls just reset them again. mSurface,
   * mAudioSession, mId, mSeekTo and mRestartOnToggle are kept.
   */
  public void destroy() {
    LogUtils.d(LOG_TAG, "destroy " + mId + " uri: " + mUri);
    if (mPlayer != null) {
      // Stops only a playing player, then resets and releases it; the field is nulled so the
      // getters that check mPlayer return defaults.
      if (mPlayer.isPlaying()) {
        mPlayer.stop();
      }
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
      // Uses mUri before it is cleared below; this ordering lets checkIfVideo still see the
      // released player's URI.
      if (VideoViewServiceHandler.checkIfVideo(mContext, mUri) && (ConfigPrefs.getInstance(mContext.getApplicationContext()).isPlayBackgroundVideoEnabled())) {
          VideoViewServiceHandler.getMediaPlayerList().clear();
          VideoViewServiceHandler.handle(mContext,
                "stop_foreground_action");
      }
    }

    mInitialized = false;
    mUri = null;
    mLooping = false;
    mAutoStart = false;
    mBufferPercentage = 0;
  }

  /**
   * Stored so onPrepared attaches it to players created later; an existing player gets it at once.
   */
  public void setSurface(Surface surface) {
    mSurface = surface;

    if (mPlayer != null) {
      mPlayer.setSurface(mSurface);
    }
  }

  public boolean isInitialized() {
    return mInitialized;
  }

  public boolean isRestartOnToggle() {
    return mRestartOnToggle;
  }

  /**
   * Reads entries keyed by the current mId. The saved playing flag becomes autoStart and the saved
   * position becomes the initial seek.
   */
  public void restoreInstanceState(Bundle savedInstanceState) {
    String uri = savedInstanceState.getString("AlvavexMediaPlayer" + mId + "_uri", null);

    if (uri != null) {
      LogUtils.d(LOG_TAG, "restoreInstanceState " + mId);
      boolean isPlaying = savedInstanceState.getBoolean("AlvavexMediaPlayer" + mId + "_isPlaying", false);
      boolean isLooping = savedInstanceState.getBoolean("AlvavexMediaPlayer" + mId + "_isLooping", false);
      boolean isRestartOnToggle = savedInstanceState.getBoolean("AlvavexMediaPlayer" + mId + "_isRestartOnToggle", false);
      int currentPosition = savedInstanceState.getInt("AlvavexMediaPlayer" + mId + "_currentPosition", 0);

      initialize(Uri.parse(uri), isLooping, isPlaying, isRestartOnToggle, currentPosition);
    }
  }

  /**
   * Uses plain keys with the id stored inside, unlike saveInstanceState. An unprepared player
   * saves playing and looping as false, position as 0, and a uri that may be null.
   */
  public Parcelable saveState() {
    Bundle inState = new Bundle();

    String uriStr = mUri != null ? mUri.toString() : null;

    inState.putString("uri", uriStr);
    inState.putBoolean("playing", isPlaying());
    inState.putBoolean("looping", isLooping());
    inState.putInt("position", getCurrentPosition());
    inState.putInt("id", mId);
    inState.putBoolean("restartOnToggle", isRestartOnToggle());

    return inState;
  }

  /**
   * Overwrites mId from the Bundle. mLooping and mUri are cleared by destroy inside initialize and
   * then set again, while mSeekTo survives. A saved position of 0 therefore means no seek.
   */
  public void restoreState(Parcelable parcelable) {
    Bundle inState = (Bundle) parcelable;

    String uri = inState.getString("uri");
    boolean isPlaying = inState.getBoolean("playing", false);
    boolean isLooping = inState.getBoolean("looping", false);
    int currentPosition = inState.getInt("position", 0);
    boolean restartOnToggle = inState.getBoolean("restartOnToggle", false);

    LogUtils.d(LOG_TAG, "restoreState() " + inState.toString());

    mId = inState.getInt("id", NO_ID);
    mLooping = isLooping;
    mSeekTo = currentPosition;

    if (uri != null) {
      mUri = Uri.parse(uri);
      initialize(Uri.parse(uri), isLooping, isPlaying, restartOnToggle, currentPosition);
    } else {
      mUri = null;
    }
  }

  /**
   * Writes nothing unless prepared, so a later restoreInstanceState finds no uri and leaves the
   * player idle.
   */
  public void saveInstanceState(Bundle outState) {
    if (mInitialized) {
      LogUtils.d(LOG_TAG, "saveInstanceState " + mId);
      outState.putString("AlvavexMediaPlayer" + mId + "_uri", mUri.toString());
      outState.putBoolean("AlvavexMediaPlayer" + mId + "_isPlaying", isPlaying());
      outState.putBoolean("AlvavexMediaPlayer" + mId + "_isLooping", isLooping());
      outState.putBoolean("AlvavexMediaPlayer" + mId + "_isRestartOnToggle", mRestartOnToggle);
      outState.putInt("AlvavexMediaPlayer" + mId + "_currentPosition", getCurrentPosition());
    }
  }

  //
  // Getter / Setter
  //

  public boolean isPlaying() {
    // Reports false until prepared and after destroy, whatever the last request was.
    if (mInitialized) {
      return mPlayer.isPlaying();
    } else {
      return false;
    }
  }

  /**
   * Guarded by mPlayer rather than mInitialized, so it can be queried while preparing; returns 0
   * without a player.
   */
  public int getVideoWidth() {
    if (mPlayer != null) {
      return mPlayer.getVideoWidth();
    } else {
      return 0;
    }
  }

  public int getVideoHeight() {
    if (mPlayer != null) {
      return mPlayer.getVideoHeight();
    } else {
      return 0;
    }
  }

  /**
   * Stays 0 until the first initialize creates a player.
   */
  public int getAudioSessionId() {
    return mAudioSession;
  }

  public int getCurrentPosition() {
    if (mInitialized) {
      return mPlayer.getCurrentPosition();
    } else {
      return 0;
    }
  }

  public int getDuration() {
    if (mInitialized) {
      return mPlayer.getDuration();
    } else {
      return 0;
    }
  }

  /**
   * Null before the first initialize and after each destroy.
   */
  public MediaPlayer getMediaPlayer() {
    return mPlayer;
  }

  public int getBufferPercentage() {
    return mBufferPercentage;
  }

  public Uri getUri() {
    return mUri;
  }

  /**
   * Null until prepared.
   */
  public MediaPlayer.TrackInfo[] getTrackInfo() {
    if (mInitialized) {
      return mPlayer.getTrackInfo();
    } else {
      return null;
    }
  }

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    mId = id;
  }

  public boolean isLooping() {
    if (mInitialized) {
      return mPlayer.isLooping();
    } else {
      return false;
    }
  }

  /**
   * Like canSeekBackward and canSeekForward, this only reflects whether the player is prepared.
   */
  public boolean canPause() {
    if (mInitialized) {
      return true;
    } else {
      return false;
    }
  }

  public boolean canSeekBackward() {
    if (mInitialized) {
      return true;
    } else {
      return false;
    }
  }

  public boolean canSeekForward() {
    if (mInitialized) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Applies to the current player at once; the next initialize replaces it with its own looping
   * argument.
   */
  public void setLooping(boolean looping) {
    mLooping = looping;

    if (mPlayer != null) {
      mPlayer.setLooping(looping);
    }
  }

  //
  // Listeners
  //

  public void setOnMediaStateChangedListener(OnMediaStateChangedListener listener) {
    mOnMediaStateChangedListener = listener;
  }

  public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
    mOnBufferingUpdateListener = listener;
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    mOnCompletionListener = listener;
  }

  public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    mOnErrorListener = listener;
  }

  public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
    mOnInfoListener = listener;
  }

  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    mOnPreparedListener = listener;
  }

  public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
    mOnVideoSizeChangedListener = listener;
  }

  /**
   * Interface definition for a callback to be invoked indicating
   * the start and stop status of the media player.
   */
  public interface OnMediaStateChangedListener {

    /**
     * Called to indicate that media playback has occurred.
     *
     * @param mp the MediaPlayer which has been requested to start.
     */
    void onStart(AlvavexMediaPlayer mp);

    /**
     * Called to indicate that media playback has been paused.
     *
     * @param mp the MediaPlayer which has been requested to pause.
     */
    void onPause(AlvavexMediaPlayer mp);

    /**
     * Called to indicate that media playback has been stopped.
     *
     * @param mp the MediaPlayer which has been requested to stop.
     */
    void onStop(AlvavexMediaPlayer mp);
  }
}
