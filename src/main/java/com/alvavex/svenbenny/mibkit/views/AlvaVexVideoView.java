package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class AlvaVexVideoView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl, SurfaceTexture.OnFrameAvailableListener {
    public static final String LOG_TAG = AlvaVexVideoView.class.getSimpleName();
    public boolean isLooping = false;

    public TextureView mTextureView;
    public ImageView mEndFrame;
    public int mEndFramePosition;
    public AlvavexMediaPlayer mMediaPlayer;
    public MediaController mMediaController;
    public Parcelable mMediaPlayerState;
    public Uri mSource;

    public MediaPlayer.OnCompletionListener mOnCompletionListener;
    public MediaPlayer.OnErrorListener mOnErrorListener;
    public MediaPlayer.OnInfoListener mOnInfoListener;
    public MediaPlayer.OnPreparedListener mOnPreparedListener;

    public int mCurrentBufferPercentage;

    public AlvaVexVideoView(Context context) {
        this(context, null, 0);
    }

    /**
     * The prepared listener that notifies the registered listener and enables the media
     * controller once the media is loaded.
     */
    public MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mOnPreparedListener != null) {
                // Listeners get the wrapped MediaPlayer, not the callback argument.
                mOnPreparedListener.onPrepared(mMediaPlayer.getMediaPlayer());
            }
            // The controller stays disabled until preparation finishes, so its controls cannot act
            // on an unprepared player.
            if (mMediaController != null) mMediaController.setEnabled(true);
        }
    };

    /**
     * The completion listener that hides the controller, notifies the listener and shows the
     * last frame of the video.
     */
    public MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mMediaController != null) {
                mMediaController.hide();
            }

            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer.getMediaPlayer());
            }

            if (mTextureView != null) {

                // Any previous end frame is removed first so overlays do not pile up across
                // repeated completions.
                if (mEndFrame != null) {
                    removeView(mEndFrame);
                    mEndFrame = null;
                }

                // The last rendered frame is copied from the texture view and laid over it with
                // the same layout params, so the view keeps showing the final image after playback
                // ends.
                mEndFrame = new ImageView(getContext());
                final FrameLayout.LayoutParams videoLayout = (FrameLayout.LayoutParams) mTextureView
                        .getLayoutParams();
                mEndFrame.setImageBitmap(mTextureView.getBitmap());
                // The position is kept so that the same frame can be decoded again after a state
                // restore.
                mEndFramePosition = mMediaPlayer.getCurrentPosition();
                addView(mEndFrame, videoLayout);
            }
        }
    };

    /**
     * The error listener that will either pass the error on or display an error message if the
     * media could not be played.
     */
    public MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int iWhat, int iExtra) {
            if (mMediaController != null) {
                mMediaController.hide();
            }

            // A listener that returns true takes full ownership of the error; nothing else is done
            // here.
            if (mOnErrorListener != null &&
                    mOnErrorListener.onError(mMediaPlayer.getMediaPlayer(), iWhat, iExtra)) {
                return true;
            }

            // The player is released before the message is shown, so it must be recreated before
            // it can play again.
            if (mMediaPlayer != null) {
                mMediaPlayer.destroy();
            }

            // The toast and the forwarded completion happen only while the view is attached to a
            // window.
            if (getWindowToken() != null && getContext() != null) {
                int iMessageRes = (iWhat == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) ?
                        android.R.string.VideoView_error_text_invalid_progressive_playback :
                        android.R.string.VideoView_error_text_unknown;

                Toast.makeText(getContext().getApplicationContext(), iMessageRes, Toast.LENGTH_LONG)
                        .show();

                // The error is also reported as a completion so that callers waiting for playback
                // to end are always released.
                if (mOnCompletionListener != null && mMediaPlayer != null) {
                    mOnCompletionListener.onCompletion(mMediaPlayer.getMediaPlayer());
                }
            }

            // Returning true tells the media player the error was handled, so it does not call the
            // completion listener itself as well.
            return true;
        }
    };

    /**
     * The buffering update listener that provides feedback on how much data has been buffered
     * by the video view.
     */
    public MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int i) {
            mCurrentBufferPercentage = i;
        }
    };

    /**
     * The media player state changed listener that provides changes in the state of the media
     * player.
     */
    public AlvavexMediaPlayer.OnMediaStateChangedListener mMediaStateChanged = new
            AlvavexMediaPlayer.OnMediaStateChangedListener() {
                @Override
                public void onPause(AlvavexMediaPlayer mediaPlayer) {
                    if (mMediaController != null) {
                        // a timeout of 0 keeps the controls visible until they are hidden
                        mMediaController.show(0);
                    }
                }

                @Override
                public void onStart(AlvavexMediaPlayer mediaPlayer) {
                    if (mMediaController != null) {
                        mMediaController.show();
                    }
                }

                @Override
                public void onStop(AlvavexMediaPlayer mediaPlayer) {
                    if (mMediaController != null) {
                        mMediaController.hide();
                    }
                }
            };

    /**
     * Listens to the video size being changed and properly adjust the texture view to reflect the
     * change in size.
     */
    public MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (null == mTextureView) {
                return;
            }
            // The texture view is refitted to the new video size inside its current bounds.
            FrameLayout.LayoutParams videoLayout = calculateVideoLayout(mTextureView.getWidth(), mTextureView.getHeight(), width, height);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
            layout.width = videoLayout.width;
            layout.height = videoLayout.height;
            layout.gravity = videoLayout.gravity;
            mTextureView.setLayoutParams(layout);
        }
    };

    public AlvaVexVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlvaVexVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public boolean mAutoStart = false;

    /**
     * Initialize the view and set it to the initial state.
     */
    public void init() {
        // Registration lets MediaVideoEvent posts start or pause this view through
        // onEventMainThread.
        EventBus.getDefault().register(this);

        createMediaPlayer();

        // On newer API levels the texture is made non-opaque so it stays see-through until the
        // first frame is drawn.
        if (Build.VERSION.SDK_INT > 19) {
            mTextureView = new TextureView(getContext());
            addView(mTextureView);
            mTextureView.setOpaque(false);
            mTextureView.setSurfaceTextureListener(this);
        } else {
            mTextureView = new TextureView(getContext());
            addView(mTextureView);
            mTextureView.setSurfaceTextureListener(this);
        }
    }


    /**
     * Sets the controller which can control the media player.
     *
     * @param controller the controller for the media player
     */
    public void setMediaController(MediaController controller) {
        // The old controller is hidden before it is replaced so it does not stay on screen
        // detached from the player.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    /**
     * Sets the source of the video.
     *
     * @param uri the url to the video
     */
    public void setSource(Uri uri) {
        mSource = uri;
    }

    /**
     * Registers the callback to be invoked when the media file is loaded and ready to go.
     *
     * @param l the callback that will be run
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    /**
     * Registers the callback to be invoked when the end of the video has been reached.
     *
     * @param l the callback that will be run
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /**
     * Registers the callback to be invoked when an error occurs.
     *
     * @param l the callback that will be run
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Registers the callback to be invoked when an informational event occurs.
     *
     * @param l the callback that will be run
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
        if (mMediaPlayer != null) mMediaPlayer.setOnInfoListener(l);
    }

    /**
     * Start playback of video.
     */
    @Override
    public void start() {
        LogUtils.d(LOG_TAG, "start() uri:" + mSource);

        if (mMediaPlayer != null) {
            if (mEndFrame != null) {
                removeView(mEndFrame);
                mEndFrame = null;
            }

            // The surface may already exist when start() is called after the first layout; in that
            // case no availability callback will follow, so the surface is attached here.
            if (mTextureView.isAvailable()) {
                LogUtils.d(LOG_TAG, "surface texture is already available");
                Surface s = new Surface(mTextureView.getSurfaceTexture());
                mMediaPlayer.setSurface(s);

                // The first start prepares the source with auto start; later starts only resume
                // the already prepared player.
                if(mMediaPlayer.isInitialized()) {
                    mMediaPlayer.start();
                } else {
                    mMediaPlayer.initialize(mSource, isLooping, true);
                }
            } else {
                // Without a ready surface the player cannot render, so the start is deferred until
                // onSurfaceTextureAvailable sees this flag.
                mAutoStart = true;
            }
        }
    }

    /**
     * Calculate sizes for video layout.
     * @param vw view width
     * @param vh view height
     * @param mw media width
     * @param mh media height
     * @return calculated sizes
     */
    public FrameLayout.LayoutParams calculateVideoLayout(int vw, int vh, int mw, int mh) {
        // Both dimensions start at the view size and only one is overwritten below, so the result
        // always matches the view on one axis and is centred on the other.
        FrameLayout.LayoutParams videoLayout
                = new FrameLayout.LayoutParams(vw, vh, Gravity.CENTER);

        float fWidth = vw;
        float fHeight = vh;
        float fWidthVideo = mw;
        float fHeightVideo = mh;

        // A media height of 0 makes the aspect infinite or NaN, and the int casts below then yield
        // a meaningless width or height.
        float fAspect = fWidthVideo / fHeightVideo;

        // Letterbox fit: whichever axis has more spare room is shrunk so the video keeps its
        // aspect ratio. Example: a 1000x500 view with 1920x1080 media gives 1000/1920 ≈ 0.52
        // against 500/1080 ≈ 0.46, so the else branch keeps width 1000 and sets height to 1000 /
        // 1.78 ≈ 562.
        if((fWidth / fWidthVideo) > (fHeight / fHeightVideo)) {
            videoLayout.width = (int) (fHeight * fAspect);
        } else {
            videoLayout.height = (int) (fWidth / fAspect);
        }

        return videoLayout;
    }


    /**
     * Rewinds the video to the beginning and starts it again.
     */
    public void stopPlayback() {
        // Despite its name, this rewinds to 0 and plays again; it does not stop the player.
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
    }

    // implements MediaPlayerControl

    @Override
    public boolean canPause() {
        return mMediaPlayer != null && mMediaPlayer.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return mMediaPlayer != null && mMediaPlayer.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return mMediaPlayer != null && mMediaPlayer.canSeekForward();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Pauses the video if there is a media player.
     */
    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int i) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(i);
        }
    }

    @Override
    public int getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }

        // -1 means there is no player.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }

        return -1;
    }

    @Override
    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getBufferPercentage();
        }

        return -1;
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        // Back, volume, menu and call keys are never consumed here, so the system still handles
        // them.
        boolean bToggleMediaVisibility = iKeyCode != KeyEvent.KEYCODE_BACK
                && iKeyCode != KeyEvent.KEYCODE_VOLUME_UP
                && iKeyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && iKeyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && iKeyCode != KeyEvent.KEYCODE_MENU
                && iKeyCode != KeyEvent.KEYCODE_CALL
                && iKeyCode != KeyEvent.KEYCODE_ENDCALL;

        if (null != mMediaPlayer && mMediaPlayer.isInitialized()
                && bToggleMediaVisibility && null != mMediaController) {
            if (iKeyCode == KeyEvent.KEYCODE_HEADSETHOOK || iKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    // don't hide controller when pause
                    mMediaController.show();
                } else {
                    start();
                    mMediaController.hide();
                }
                return true;

            } else if (iKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mMediaPlayer.isPlaying()) {
                    start();
                    mMediaController.hide();
                }
                return true;

            } else if (iKeyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || iKeyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    // don't hide controller when pause
                    mMediaController.show();
                }
                return true;
            } else {
                // Any other key only toggles the controls and still falls through to the default
                // handling.
                toggleMediaControlsVisiblity();
            }
        }

        return super.onKeyDown(iKeyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent mtnEvent) {
        if (null != mMediaPlayer && mMediaPlayer.isInitialized() && null != mMediaController) {
            toggleMediaControlsVisiblity();
        }

        return super.onTouchEvent(mtnEvent);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (null != mMediaPlayer && mMediaPlayer.isInitialized() && null != mMediaController) {
            toggleMediaControlsVisiblity();
        }

        return super.onTrackballEvent(ev);
    }


    // region life cycle


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window releases the player; the wrapper makes a fresh one when started again.
        EventBus.getDefault().unregister(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.destroy();
        }
    }

    /**
     * Starts or pauses playback when a video event enables or disables the video.
     *
     * @param event the video event
     */
    public void onEventMainThread(MediaVideoEvent event) {
        // 1 enables playback; any other value pauses it.
        if (event.getVideoEnable() == 1) {
            if (!isPlaying()) start();
        } else {
            if (isPlaying()) pause();
        }
    }


    @Override
    public int getAudioSessionId() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioSessionId();
        }

        return -1;
    }

    // endregion


    // region saving & restoring the state

    /**
     * Container object for saving the state of the media player.
     */
    public static class SavedState extends View.BaseSavedState {
        public int endFramePosition;
        public int visibility;
        public boolean showEndFrame;
        public Parcelable mediaPlayerState;

        /**
         * Create a new custom view state using the parcelable state.
         *
         * @param source the parcelable state source
         */
        public SavedState(Parcel source) {
            super(source);
            this.mediaPlayerState = source.readParcelable(AlvaVexVideoView.class.getClassLoader());
            this.visibility = source.readInt();
            this.endFramePosition = source.readInt();
            this.showEndFrame = source.readByte() != 0;
        }

        /**
         * Create a new custom view state using the specified state.
         *
         * @param superState the super state
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Write this object's state to a parcel.
         *
         * @param outParcel the out state
         * @param flags     the flags used to save the state
         */
        @Override
        public void writeToParcel(Parcel outParcel, int flags) {
            super.writeToParcel(outParcel, flags);
            // The write order here must match the order in which fields are read back from a
            // Parcel.
            outParcel.writeParcelable(this.mediaPlayerState, flags);
            outParcel.writeInt(this.visibility);
            outParcel.writeInt(this.endFramePosition);
            outParcel.writeByte((byte) (this.showEndFrame ? 1 : 0));
        }

        /**
         * Returns a string representational of this object for debugging or logging purposes.
         *
         * @return the string rep
         */
        @Override
        public String toString() {
            StringBuilder txt = new StringBuilder();
            txt.append("AlvaVexVideoView.SavedState{");
            txt.append(Integer.toHexString(System.identityHashCode(this)));
            // This throws when no player state was saved, for example when the end frame was
            // shown.
            txt.append("media_player: ").append(mediaPlayerState.toString()).append(", ");
            txt.append("visibility: ").append(this.visibility);
            txt.append("}");
            return txt.toString();
        }

        /**
         * The creator that knows how to create this object from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            /**
             * Creates an instance of the SavedState object from the parcel.
             * @param source the container from which to get the data
             * @return the newly created SavedState object
             */
            @Override
            public AlvaVexVideoView.SavedState createFromParcel(Parcel source) {
                return new AlvaVexVideoView.SavedState(source);
            }

            /**
             * Create an array of saved states.
             * @param size the number of objects
             * @return the array of saved states
             */
            @Override
            public AlvaVexVideoView.SavedState[] newArray(int size) {
                return new AlvaVexVideoView.SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        AlvaVexVideoView.SavedState ss = new AlvaVexVideoView.SavedState(superState);
        ss.visibility = getVisibility();

        // When an end frame is shown, only its position is saved and the player state is left out,
        // so a restore shows the still frame instead of resuming playback.
        if (mEndFrame != null) {
            ss.showEndFrame = (mEndFrame.getVisibility() == View.VISIBLE);
            ss.endFramePosition = this.mEndFramePosition;

        } else if (mMediaPlayer != null) {
            ss.mediaPlayerState = mMediaPlayer.saveState();
        }

        return ss;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof AlvaVexVideoView.SavedState))  {
            super.onRestoreInstanceState(state);
            return;
        }

        AlvaVexVideoView.SavedState ss = (AlvaVexVideoView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mMediaPlayerState = ss.mediaPlayerState;

        mEndFramePosition = ss.endFramePosition;
        // The end frame is rebuilt from mSource, so the source must be set before state is
        // restored.
        if (ss.showEndFrame) {
            if (mEndFrame == null) {
                mEndFrame = new ImageView(getContext());
                addView(mEndFrame);
            }

            // The placeholder bitmap is sized from the video metadata so that the background grab
            // can draw the real frame into it at full size.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), mSource);
            final Bitmap videoFrame = Bitmap.createBitmap(
                    Integer.parseInt(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    Integer.parseInt(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                    Bitmap.Config.ARGB_8888);
            mEndFrame.setImageBitmap(videoFrame);
            // Frame decoding runs off the UI thread and draws into the same bitmap that is already
            // set on the end frame view.
            new FrameGrabTask(getContext(), videoFrame).execute();
        }
    }

    /**
     * Attaches the media controller to the video view.
     */
    private void attachMediaController() {
        if (null != mMediaPlayer && null != mMediaController) {
            mMediaController.setMediaPlayer(this);
            // The controller anchors to the parent view when there is one, otherwise to this view.
            View anchorView = View.class.isInstance(getParent()) ?
                    (View) getParent() : AlvaVexVideoView.this;
            mMediaController.setAnchorView(anchorView);
            // The controller is enabled only for a prepared player; mPreparedListener enables it
            // later otherwise.
            mMediaController.setEnabled(mMediaPlayer.isInitialized());
        }
    }



    /**
     * Toggles the display of the media controls.
     */
    private void toggleMediaControlsVisiblity() {
        // Callers must check mMediaController for null first; this method does not.
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    /**
     * Sets whether video is looping or not.
     * @param looping true when video should loop, false otherwise.
     */
    public void setLooping(boolean looping) {
        isLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * Creates the media player and registers the listeners on it.
     */
    public void createMediaPlayer() {
        createMediaPlayer(AlvavexMediaPlayer.NO_ID);
    }

    /**
     * Creates the media player and registers the listeners on it.
     */
    public void createMediaPlayer(int iAudioSessionId) {
        LogUtils.d(LOG_TAG, "Creating new media player");

        mMediaPlayer = new AlvavexMediaPlayer(getContext(), iAudioSessionId);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        // The info listener is read at creation time; setOnInfoListener also passes it to the
        // current player.
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setOnMediaStateChangedListener(mMediaStateChanged);
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
    }

    // endregion


    // region SurfaceTextureListener


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        LogUtils.d(LOG_TAG,
                   "onSurfaceTextureAvailable() uri:" + mSource);

        // The frame listener is only used to react to the first decoded frame and removes itself
        // after that.
        surfaceTexture.setOnFrameAvailableListener(this);
        final Surface surface = new Surface(surfaceTexture);

        if (mMediaPlayer == null) {
            createMediaPlayer();
        }
        mMediaPlayer.setSurface(surface);

        boolean bPlaying = false;

        // The saved player state is applied only once; clearing it stops a later surface
        // recreation from rewinding to the old position again.
        if (mMediaPlayerState != null) {
            // The saved state is read as a Bundle and its "playing" flag is checked before
            // restoreState consumes it.
            bPlaying = ((Bundle)mMediaPlayerState).getBoolean("playing", false);

            mMediaPlayer.restoreState(mMediaPlayerState);
            mMediaPlayerState = null;
        }

        // A saved "playing" flag means restoreState has already taken over playback, so the
        // pending auto start is skipped to avoid starting twice.
        if (mAutoStart && !bPlaying) {
            mAutoStart = false;
            if(mMediaPlayer.isInitialized()) {
                mMediaPlayer.start();
            } else {
                mMediaPlayer.initialize(mSource, isLooping, true);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        LogUtils.d(LOG_TAG,
                   "onSurfaceTextureDestroyed() uri:" + mSource);

        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        if (mMediaController != null) {
            mMediaController.hide();
        }
        // Returning true lets the system release the SurfaceTexture; the player's surface is
        // cleared first so it does not draw into a released texture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        LogUtils.d(LOG_TAG,
                   "onFrameAvailable() uri:" + mSource);

        if (mTextureView == null) {
            LogUtils.w(LOG_TAG, "Got frame available without a texture view.");
            surfaceTexture.setOnFrameAvailableListener(null);
        } else {

            mTextureView.setAlpha(1);

            // The listener is detached after the first frame, so this work runs at most once per
            // surface.
            surfaceTexture.setOnFrameAvailableListener(null);

            // Switching visibility to GONE and back forces a relayout and redraw so the first
            // frame appears.
            if (mTextureView.getVisibility() == View.VISIBLE) {
                mTextureView.setVisibility(View.GONE);
                mTextureView.setVisibility(View.VISIBLE);
            }
        }
    }


    // endregion


    // region Inner classes


    public class FrameGrabTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<Context> contextRef;
        public WeakReference<Bitmap> bitmapRef;

        public FrameGrabTask(Context context, Bitmap bitmap) {
            this.contextRef = new WeakReference<Context>(context);
            this.bitmapRef = new WeakReference<Bitmap>(bitmap);
        }

        @Override
        public Void doInBackground(Void... params) {
            // The context and bitmap may have been collected while the task was queued; the grab
            // is skipped in that case.
            final Context context = contextRef.get();
            final Bitmap buffer = bitmapRef.get();

            // Check referenced objects are still accessible
            if (context == null || buffer == null) {
                return null;
            }

            if (mEndFrame != null && mSource != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), mSource);

                final int videoWidth = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                final int videoHeight = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                Canvas canvas = new Canvas(buffer);
                // the end frame position is in milliseconds, the retriever expects microseconds
                Bitmap videoFrame = retriever.getFrameAtTime(
                        mEndFramePosition * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                // The size comes from the whole view's current size, which can be 0 before layout
                // and would give an empty end frame.
                FrameLayout.LayoutParams layoutParams = calculateVideoLayout(
                        getWidth(), getHeight(), videoWidth, videoHeight);

                if (mEndFrame != null && videoFrame != null) {
                    try {
                        final FrameLayout.LayoutParams endFrameLayoutParams =
                                (FrameLayout.LayoutParams) mEndFrame.getLayoutParams();
                        endFrameLayoutParams.width = layoutParams.width;
                        endFrameLayoutParams.height = layoutParams.height;
                        endFrameLayoutParams.gravity = layoutParams.gravity;

                        canvas.drawBitmap(videoFrame, 0, 0, null);

                        // Layout params must be applied on the UI thread, so they are posted to
                        // the view; postInvalidate is safe to call from this background thread.
                        mEndFrame.post(new Runnable() {
                            @Override
                            public void run() {
                                mEndFrame.setLayoutParams(endFrameLayoutParams);
                            }
                        });
                        mEndFrame.postInvalidate();
                    } catch (NullPointerException ne) {
                        // ignore
                    }
                }
            }

            return null;
        }
    }

    // endregion
}
