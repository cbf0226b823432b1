/*
 * Shows a media control bar that drives an AlvavexMediaPlayer: a play/pause toggle, rewind and
 * fast-forward by fixed offsets, optional previous/next buttons, and a seekbar with elapsed and
 * total time labels. After inflation, initControllerView looks up the child views, wires the
 * listeners and starts a handler loop that calls setProgress about once per second and reschedules
 * itself. The mDragging flag is shared by the seekbar listener and that loop: while it is true,
 * setProgress does nothing and the loop stops until onStopTrackingTouch restarts it. The player
 * can be attached later through setMediaPlayer, and until then progress updates return 0.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * Controller bar bound to a AlvavexMediaPlayer; it finds its child views by id after inflation,
 * and every child lookup may return null, so each use is null-checked.
 */
public class AlvavexMediaControllerView extends LinearLayout {

    /**
     * Stays null until setMediaPlayer is called; setProgress, updatePausePlay and
     * onProgressChanged check for null before using it.
     */
    public AlvavexMediaPlayer mPlayer;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, setProgress
     * returns 0 without touching the views and the handler does not reschedule.
     */
    public boolean mDragging;
    public Button mPlayPauseButton;

    public Button mFfwdButton;
    public Button mRewButton;
    public Button mNextButton;
    public Button mPrevButton;

    /**
     * Set once setPrevNextListeners has run; initControllerView hides the previous and next
     * buttons only while it is still false.
     */
    public boolean mListenersSet;
    public ViewGroup mCurrentMediaInfo;
    public View.OnClickListener mNextListener;
    public View.OnClickListener mPrevListener;

    public SeekBar mSeekBar;
    public TextView mEndTime;
    public TextView mCurrentTime;
    /**
     * Output buffer of mFormatter; stringForTime clears it before each format call so the two
     * objects can be reused for every label.
     */
    public StringBuilder mFormatBuilder;
    public Formatter mFormatter;

    /**
     * The only message code ProgressHandler acts on; any other code is ignored.
     */
    public static final int SHOW_PROGRESS = 1;

    // While the user drags the seekbar's thumb, onStartTrackingTouch is called followed by
    // a number of onProgressChanged notifications, concluded by onStopTrackingTouch.
    // We're setting the field "mDragging" to true for the duration of the dragging
    // session to avoid jumps in the position in case of ongoing playback.
    public final ProgressHandler mHandler = new ProgressHandler(this);

    /**
     * Default play/pause action, which setPlayPauseButtonListener can replace.
     */
    public Button.OnClickListener mPlayPauseListener = new Button.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    public SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        // Runs for user drags and also for the setProgress calls made by the periodic update.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            long newposition = 0;
            long duration = 0;

            if(mPlayer != null){
                duration = (long) mPlayer.getDuration();
                // The seekbar max is 1000, so progress is in thousandths of the duration: with a
                // duration of 240000 ms and progress 250, newposition is 240000 * 250 / 1000 =
                // 60000 ms; the multiplication is done in long.
                newposition = (duration * progress) / 1000L;
                // Only user changes seek, so the programmatic updates from setProgress never seek
                // the player back onto itself.
                if (fromuser) {
                    mPlayer.seekTo((int) newposition);
                }
            }

            // With no player the label still updates and shows 00:00, because newposition stays 0.
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime((int) newposition));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // mDragging must be cleared first, otherwise setProgress would return early and leave
            // the bar unsynced.
            setProgress();
            updatePausePlay();

            // Restart the periodic progress updates
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public Button.OnClickListener mRewListener = new Button.OnClickListener() {
        public void onClick(View v) {
            // Steps back five seconds from the current position, then refreshes the bar at once
            // instead of waiting for the next tick.
            int pos = mPlayer.getCurrentPosition();
            pos -= 5000; // milliseconds
            mPlayer.seekTo(pos);
            setProgress();
        }
    };

    public Button.OnClickListener mFfwdListener = new Button.OnClickListener() {
        public void onClick(View v) {
            // Steps forward fifteen seconds from the current position and refreshes the bar at
            // once.
            int pos = mPlayer.getCurrentPosition();
            pos += 15000; // milliseconds
            mPlayer.seekTo(pos);
            setProgress();
        }
    };

    public boolean mShowSeekingButtons = false;
    public boolean mShowMediaInfo = false;


    /**
     * Holds the view only through a WeakReference, so a queued delayed message does not keep the
     * view strongly reachable; once the view is collected, messages are dropped.
     */
    public static class ProgressHandler extends Handler {
        public WeakReference<AlvavexMediaControllerView> viewRef;
        public ProgressHandler(AlvavexMediaControllerView view) {
            viewRef = new WeakReference<AlvavexMediaControllerView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            AlvavexMediaControllerView view = viewRef.get();
            if(view == null){
                return;
            }
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = view.setProgress();
                    if (!view.mDragging) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns the next tick to the next whole second of playback: at pos 12345
                        // the delay is 1000 - 345 = 655 ms. With no player, pos is 0 and the loop
                        // polls every 1000 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    public AlvavexMediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child views exist only after inflation, so the lookups and the wiring happen here.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initControllerView();
    }

    /**
     * Returns early when the value is unchanged; otherwise it shows or hides both seek buttons
     * and, if a player is set, enables each according to whether the player can seek in that
     * direction.
     */
    public void setShowSeekingButtons(boolean show) {
        if (mShowSeekingButtons == show) return; // No need to change.
        mShowSeekingButtons = show;
        if (mFfwdButton != null) {
            mFfwdButton.setVisibility(mShowSeekingButtons ? View.VISIBLE : View.GONE);
            if(mPlayer != null){
                mFfwdButton.setEnabled(mPlayer.canSeekForward());
            }
        }
        if (mRewButton != null) {
            mRewButton.setVisibility(mShowSeekingButtons ? View.VISIBLE : View.GONE);
            if(mPlayer != null){
                mRewButton.setEnabled(mPlayer.canSeekBackward());
            }
        }
    }

    /**
     * Each findViewById may return null, so every child is wired only when present. The formatter
     * is created before the first SHOW_PROGRESS message, because setProgress formats text through
     * it.
     */
    public void initControllerView() {
        mCurrentMediaInfo = (ViewGroup) findViewById(R.id.mediaController_CurrentItemInfo);
        if (mCurrentMediaInfo != null) {
            mCurrentMediaInfo.setVisibility(mShowMediaInfo ? View.VISIBLE : View.GONE);
        }

        mPlayPauseButton = (Button) findViewById(R.id.mediaController_playPause_button);
        if (mPlayPauseButton != null) {
            mPlayPauseButton.requestFocus();
            mPlayPauseButton.setOnClickListener(mPlayPauseListener);
        }

        mFfwdButton = (Button) findViewById(R.id.mediaController_fastForward_button);
        if (mFfwdButton != null) {
            mFfwdButton.setOnClickListener(mFfwdListener);
            mFfwdButton.setVisibility(mShowSeekingButtons ? View.VISIBLE : View.GONE);
            if(mPlayer != null){
                mFfwdButton.setEnabled(mPlayer.canSeekForward());
            }
        }

        mRewButton = (Button) findViewById(R.id.mediaController_rewind_button);
        if (mRewButton != null) {
            mRewButton.setOnClickListener(mRewListener);
            mRewButton.setVisibility(mShowSeekingButtons ? View.VISIBLE : View.GONE);
            if(mPlayer != null){
                mRewButton.setEnabled(mPlayer.canSeekBackward());
            }
        }

        mNextButton = (Button) findViewById(R.id.mediaController_next_button);
        // Previous and next stay hidden until setPrevNextListeners makes them visible.
        if (mNextButton != null && !mListenersSet) {
            mNextButton.setVisibility(View.GONE);
        }

        mPrevButton = (Button) findViewById(R.id.mediaController_previous_button);
        if (mPrevButton != null && !mListenersSet) {
            mPrevButton.setVisibility(View.GONE);
        }

        mSeekBar = (SeekBar) findViewById(R.id.mediaController_seekBar);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);
            // Ties the seekbar to a 0 to 1000 scale, which setProgress and onProgressChanged both
            // rely on.
            mSeekBar.setMax(1000);
        }

        mEndTime = (TextView) findViewById(R.id.mediaController_totalTime);
        mCurrentTime = (TextView) findViewById(R.id.mediaController_elapsedTime);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // Installs the current next and previous listeners and disables any button whose listener
        // is still null.
        installPrevNextListeners();
    }

    /**
     * Returns the current position in ms, or 0 when there is no player or a drag is in progress;
     * the handler uses the result to time the next tick.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (mSeekBar != null) {
            // Guards the division: a zero or unknown duration leaves the primary progress as it
            // was. Example: position 30000 and duration 120000 give 250.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mSeekBar.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // The buffer percentage, 0 to 100, is scaled by 10 to the bar's 0 to 1000 range.
            mSeekBar.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null)
            mEndTime.setText(stringForTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

    /**
     * Formats milliseconds as H:MM:SS when at least one hour, otherwise as MM:SS: 3725000 ms gives
     * "1:02:05" and 125000 ms gives "02:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Formatter appends to its builder, so without this reset each call would add to the
        // previous text.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Enables the play/pause button only when a listener is present.
     */
    private void installPlayListeners() {
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setOnClickListener(mPlayPauseListener);
            mPlayPauseButton.setEnabled(mPlayPauseListener != null);
        }
    }


    private void installPrevNextListeners() {
        if(mNextButton != null){
            mNextButton.setOnClickListener(mNextListener);
            mNextButton.setEnabled(mNextListener != null);
        }

        if (mPrevButton != null) {
            mPrevButton.setOnClickListener(mPrevListener);
            mPrevButton.setEnabled(mPrevListener != null);
        }
    }

    /**
     * Swaps the button background between the pause and play drawables to match the player state,
     * and refreshes the seek buttons only while they are shown.
     */
    private void updatePausePlay() {
        if (mPlayPauseButton == null || mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayPauseButton.setBackgroundResource(R.drawable.ic_media_pause);
        } else {
            mPlayPauseButton.setBackgroundResource(R.drawable.ic_media_play);
        }

        // update the seeking buttons based on availability
        if (mShowSeekingButtons && mFfwdButton != null && mRewButton != null) {
            mFfwdButton.setEnabled(mPlayer.canSeekForward());
            mRewButton.setEnabled(mPlayer.canSeekBackward());
        }
    }

    public void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    public void setMediaPlayer(AlvavexMediaPlayer player) {
        this.mPlayer = player;
        updatePausePlay();
    }

    /**
     * Replaces the default doPauseResume action and makes the button visible.
     */
    public void setPlayPauseButtonListener(Button.OnClickListener listener) {
        mPlayPauseListener = listener;
        installPlayListeners();

        if (mPlayPauseButton != null) {
            mPlayPauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting mListenersSet here stops a later initControllerView from hiding these buttons again.
     */
    public void setPrevNextListeners(Button.OnClickListener next, Button.OnClickListener prev) {
        mNextListener = next;
        mPrevListener = prev;
        mListenersSet = true;
        installPrevNextListeners();

        if (mNextButton != null) {
            mNextButton.setVisibility(View.VISIBLE);
        }
        if (mPrevButton != null) {
            mPrevButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resyncs the button icon and the bar on demand, outside the once-per-second loop.
     */
    public void forceUpdate() {
        updatePausePlay();
        setProgress();
    }
}
