/*
 * Plays one video from a URI passed in the launch extras, either as a full-screen player or as a
 * popup of a fixed size. Callers build the extras with one of the createBundle overloads, and
 * onCreate reads them back using the same keys. The video view and mWasPlaying are shared by the
 * lifecycle callbacks. onPause records whether playback was running, onResume restarts it, and the
 * saved-state methods keep the position and playing flag across recreation. Completion and
 * destruction may stop a foreground playback service, and only completion reports analytics.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import androidx.fragment.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

public class MediaActivity extends FragmentActivity {

    public AlvaVexVideoView mVideoView;
    public static final String URI = "uri";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String MEDIATYPE = "mediatype";
    public static final String HIDE_MEDIA_AT_END = "hide-media-at-end";
    public static final String REPEAT_AT_END = "repeat-media-at-end";
    public static final String IS_FULLSCREEN = "fullscreen";
    public static final String ISSUE_GUID = "issue_guid";
    public static final String VERTICAL_ID = "vertical_id";
    public static final String MEDIA_BLOCK_ID = "media_block_id";

    /**
     * Built only for popups; it closes the activity on a tap outside the video area.
     */
    public GestureDetector mSingleTapDetector;
    /**
     * Set in onPause and read by onResume and onSaveInstanceState, because after onPause has
     * paused the view, isPlaying() alone no longer shows that playback was running.
     */
    public boolean mWasPlaying;

  /**
   * Both callbacks claim the gesture. Because onSingleTapUp returns true,
   * GestureDetector.onTouchEvent returns true when the finger of a tap lifts, which the popup's
   * touch listener uses to finish.
   */
  public class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return true;
    }
  }

    /**
     * The IS_FULLSCREEN flag is derived rather than stored, so a block whose media type equals
     * MEDIA_TYPE_FULLSCREEN gets a black background in onCreate.
     */
    public static Bundle createBundle(MediaBlock block, String issueGuid, String verticalId) {
        Bundle args = new Bundle();
        args.putInt(HEIGHT, block.getHeight());
        args.putInt(WIDTH, block.getWidth());
        args.putString(URI, block.getUri().toString());
        args.putInt(MEDIATYPE, block.getMediaType());
        args.putBoolean(HIDE_MEDIA_AT_END, block.isHideMediaAtEnd());
        args.putBoolean(REPEAT_AT_END, block.isRepeatMediaAtEnd());
        args.putBoolean(IS_FULLSCREEN, block.getMediaType()==MediaBlock.MEDIA_TYPE_FULLSCREEN);
        args.putString(MEDIA_BLOCK_ID, block.getId());
        args.putString(ISSUE_GUID, issueGuid);
        args.putString(VERTICAL_ID, verticalId);
        return args;
    }

    /**
     * Used for a bare URL with no owning block. The "0" ids make onCompletion skip analytics, and
     * the zero width and height are never applied because the type is full screen rather than
     * popup.
     */
    public static Bundle createBundle(String videoURL) {
        Bundle args = new Bundle();
        args.putInt(HEIGHT, 0);
        args.putInt(WIDTH, 0);
        args.putString(URI, videoURL);
        args.putInt(MEDIATYPE, MediaBlock.MEDIA_TYPE_FULLSCREEN);
        args.putBoolean(HIDE_MEDIA_AT_END, false);
        args.putBoolean(REPEAT_AT_END, false);
        args.putBoolean(IS_FULLSCREEN, true);
        args.putString(MEDIA_BLOCK_ID, "0");
        args.putString(ISSUE_GUID, "0");
        args.putString(VERTICAL_ID, "0");
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with no parent, so the layout's root params are not resolved against a
        // container. If this returns null, mVideoView stays null, which is why the lifecycle
        // methods below check it.
        ViewGroup group = (ViewGroup)layoutInflater.inflate(R.layout.media_activity_fragment, null);
        if (group == null) {
            return;
        }

        setContentView(group);
        boolean isPlaying = true;
        setFinishOnTouchOutside(true);

        // getExtras() must be non-null, so the activity must be started with one of the
        // createBundle bundles.
        final Bundle arguments = this.getIntent().getExtras();

        // fetch video file path and dimensions
        final int mediaType = arguments.getInt(MEDIATYPE);
        final int videoHeight = arguments.getInt(HEIGHT);
        final int videoWidth = arguments.getInt(WIDTH);
        final String fullPath = arguments.getString(URI);
        final boolean hideMediaAtEnd = arguments.getBoolean(HIDE_MEDIA_AT_END);
        final boolean repeatMediaAtEnd = arguments.getBoolean(REPEAT_AT_END);
        final boolean isFullscreen = arguments.getBoolean(IS_FULLSCREEN);

        if (isFullscreen) {
            group.setBackgroundColor(Color.BLACK);
        }

        mVideoView = (AlvaVexVideoView) group.findViewById(R.id.mediaVideoView);
        mVideoView.setSource(Uri.parse(fullPath));

        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);

        // With looping on, a completion callback is likely never delivered, so hide-at-end and the
        // end-of-video analytics would not run.
        mVideoView.setLooping(repeatMediaAtEnd);

        mVideoView.setOnCompletionListener(getOnCompletionListener(arguments, hideMediaAtEnd));

        // Only popups are resized. The width and height from the bundle are assigned as raw layout
        // values, for example 640 by 360 gives a 640x360 view.
        if (mediaType == MediaBlock.MEDIA_TYPE_POPUP) {
            ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
            params.width = videoWidth;
            params.height = videoHeight;
            mVideoView.setLayoutParams(params);

            mSingleTapDetector = new GestureDetector(this, new SingleTapListener());
            group.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // When MIBUtils.checkTouchArea returns non-null for an AlvaVexVideoView, the
                    // listener returns false and leaves the event to normal dispatch, so the media
                    // controller still works.
                    if (MIBUtils.checkTouchArea(group, event, AlvaVexVideoView.class, 0) != null) return false;
                    // let's handle the touch ourselves
                    if (mSingleTapDetector.onTouchEvent(event)) {
                        finish();
                    }
                    return true;
                }
            });
        }

        // On recreation, this restores the position and play state that onSaveInstanceState wrote
        // under "currentPosition" and "isPlaying".
        if (savedInstanceState != null) {
            int currentPosition = savedInstanceState.getInt("currentPosition", 0);
            mVideoView.seekTo(currentPosition);
            isPlaying = savedInstanceState.getBoolean("isPlaying", false);

            if (!isPlaying) {
                // force a frame to appear from the media.
                if (currentPosition == 0) {
                    // If playback is paused at position 0, seeking to 1 ms makes the view draw a
                    // frame instead of staying blank.
                    mVideoView.seekTo(1);
                }
            }
        }

        if (isPlaying) {
            mVideoView.start();
        }
    }

    private MediaPlayer.OnCompletionListener getOnCompletionListener(final Bundle arguments, final boolean hideMediaAtEnd) {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Both ids must differ from "0", which rules out bundles from the URL-only
                // createBundle. The MEDIA_BLOCK_ID string is passed through without any check.
                if (!arguments.getString(ISSUE_GUID).equals("0") && !arguments.getString(VERTICAL_ID).equals("0")) {
                    VerticalActionHandler.sendVideoAnalytics(arguments.getString(ISSUE_GUID), arguments.getString(VERTICAL_ID), arguments.getString(MEDIA_BLOCK_ID), 2);
                }

                // finish() only schedules teardown, so the service call below still runs in the
                // same callback.
                if(hideMediaAtEnd) {
                    finish();
                }

                if (ConfigPrefs.getInstance(getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                    VideoViewServiceHandler.handle(getApplicationContext(), "stop_foreground_action");
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This repeats the stop sent on completion, so the foreground service is also told to stop
        // when the user leaves before the video ends.
        if (ConfigPrefs.getInstance(getApplicationContext()).isPlayBackgroundVideoEnabled()) {
            VideoViewServiceHandler.handle(getApplicationContext(), "stop_foreground_action");
        }
    }

    @Override
    public void onPause() {
	    // isFinishing() is true if the user manually
	    // finishes the activity, but false if the system auto-stops our activity.
	    // isChangingConfigurations() is true if the activity
	    // is currently being destroyed to be recreated (rotated, soft keyboard reconfig, etc).
	    if (!isFinishing() && !isChangingConfigurations()) {
	        if (mVideoView != null) {
		        mWasPlaying = mVideoView.isPlaying();
		        // When background playback is enabled, the video is left running and only the flag
		        // is recorded. onResume will then call start() on a view that is already playing.
		        if (mWasPlaying && (!ConfigPrefs.getInstance(getApplicationContext()).isPlayBackgroundVideoEnabled())) {
		            mVideoView.pause();
		        }
	        } else {
	            mWasPlaying = false;
	        }
	    }
	    super.onPause();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (mVideoView != null) {
         outState.putInt("currentPosition", mVideoView.getCurrentPosition());
         // ORing with mWasPlaying keeps "playing" true when onPause has already paused the view
         // before the state is saved.
         outState.putBoolean("isPlaying", mVideoView.isPlaying() || mWasPlaying);
      }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle icicle) {
      super.onRestoreInstanceState(icicle);
      // Runs after onCreate has already seeked and started from the same bundle, so a playing
      // video gets a second seek and start here.
      int currentPosition = icicle.getInt("currentPosition");
      boolean isPlaying = icicle.getBoolean("isPlaying");

      if (isPlaying && mVideoView != null) {
         mVideoView.seekTo(currentPosition);
         mVideoView.start();
      }
    }
    
    @Override
    public void onResume() {
      super.onResume();
      if (mVideoView != null && mWasPlaying) {
          // The flag is cleared first so that a later pause and resume cycle only restarts
          // playback if that pause found the video running.
          mWasPlaying = false;
          mVideoView.start();
      }
    }
}
