/*
 * Plays a sequence of image frames, loaded through the Universal Image Loader, by swapping this
 * view's bitmap on a Handler timer at a fixed frame rate. SwipeTapTouchListener lets horizontal
 * swipes scrub through the frames and quick taps toggle playback. An ImageSequenceDelayStartEvent
 * received over EventBus can start playback after a delay. getNext and getPrevious share mIndex
 * and mNumOfLoops with autoplay and decide at each end whether to wrap or stop. Detaching cancels
 * pending frames and records whether to resume on the next attach.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.lang.ref.SoftReference;

public class ImageSequenceView extends ImageView {

    /**
     * Accumulated horizontal movement, in pixels, needed before a swipe steps one frame.
     */
    public static final int MIN_SWIPE_DISTANCE = 2;

    public String[] mFrames;
    /**
     * Starts at -1, so the first advance yields frame 0, which the constructor has already
     * displayed.
     */
    public int mIndex;
    /**
     * Requested running state. mIsRunning reports whether the timed loop is actually active, and
     * the two differ until the loop notices a change on its next tick.
     */
    public boolean mShouldRun;
    public boolean mIsRunning;
    public boolean mStopAutoPlayAtEnds;
    public boolean mStopSwipeAtEnds;
    public boolean mTapEnabled, mSwipeEnabled, mLoopEnabled;
    public int mDelayMillis;
    public int mLoopCount;
    /**
     * Wraps completed so far, compared against mLoopCount; an mLoopCount of 0 means unlimited
     * looping.
     */
    public int mNumOfLoops;
    public DisplayImageOptions mDisplayImageOptions;
    public SoftReference<ImageView> mSoftReferenceImageView;

    public Handler mHandler = new Handler();

    public ImageSequenceView(String[] frames,
                             int frameRate,
                             Context context,
                             boolean stopAutoPlayAtEnds,
                             boolean stopSwipeAtEnds,
                             boolean swipeEnabled,
                             int loopCount,
                             boolean tapEnabled,
                             boolean loopEnabled) {
        super(context);
        mFrames = frames;
        mIndex = -1;
        mSoftReferenceImageView = new SoftReference<ImageView>(this);
        mShouldRun = false;
        mIsRunning = false;
        // Frame interval in whole milliseconds, e.g. 25 fps gives 40. A frameRate of 0 throws
        // ArithmeticException.
        mDelayMillis = 1000/frameRate;
        mStopAutoPlayAtEnds = stopAutoPlayAtEnds;
        mStopSwipeAtEnds = stopSwipeAtEnds;
        mSwipeEnabled = swipeEnabled;
        mTapEnabled = tapEnabled;
        mLoopCount = loopCount;
        mNumOfLoops = 0;
        mLoopEnabled = loopEnabled;

        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // Shows the first frame at once, loaded synchronously on the calling thread, so the view
        // is not blank before playback.
        this.setImageBitmap(ImageLoader.getInstance().loadImageSync(mFrames[0], mDisplayImageOptions));
        // setup to receive notifications
        EventBus.getDefault().register(this);

        // setup to receive swipe
        this.setOnTouchListener(new SwipeTapTouchListener());
    }

    /**
     * Advances mIndex. Past the last frame it wraps to 0 when a swipe may pass the ends, when
     * autoplay loops without limit (mLoopCount 0), or when fewer than mLoopCount - 1 wraps have
     * happened. With mLoopCount 3 it wraps twice, giving three passes, then stops. On stopping it
     * rests on the last frame if the swipe or autoplay stops at the ends; otherwise it rests on
     * frame 0.
     */
    private String getNext(boolean fromSwipe) {
        mIndex++;
        if (mIndex > mFrames.length - 1) {
            if (     (fromSwipe && !mStopSwipeAtEnds)
                    || (!fromSwipe && mLoopCount == 0 && mLoopEnabled)
                    || (!fromSwipe && mNumOfLoops < mLoopCount-1 && mLoopEnabled) ) {
                mIndex = 0;
                mNumOfLoops++;
            } else {
                mIndex = fromSwipe && mStopSwipeAtEnds || mStopAutoPlayAtEnds ? mFrames.length - 1 : 0;
                stop();
            }
        }
        return mFrames[mIndex];
    }

    private String getNext() {
        return getNext(false);
    }

    private String getNextForAutoplay() {
        return getNext();
    }

    /**
     * Mirrors getNext in reverse: a wrap lands on the last frame, and a stop rests on frame 0
     * under the same end conditions, otherwise on the last frame.
     */
    private String getPrevious(boolean fromSwipe) {
        mIndex--;
        if (mIndex < 0) {
            if ( (fromSwipe && !mStopSwipeAtEnds)
                    || (!fromSwipe && mLoopCount == 0 && mLoopEnabled)
                    || (!fromSwipe && mNumOfLoops < mLoopCount-1 && mLoopEnabled) ) {
                mIndex = mFrames.length - 1;
                mNumOfLoops++;
            } else {
                mIndex = fromSwipe && mStopSwipeAtEnds || mStopAutoPlayAtEnds ? 0 : mFrames.length - 1;
                stop();
            }
        }
        return mFrames[mIndex];
    }

    private String getPrevious() {
        return getPrevious(false);
    }

    /**
     * EventBus delivers this on the main thread because of its method name. The block's delay is
     * in seconds and is converted to milliseconds.
     */
    public void onEventMainThread(ImageSequenceDelayStartEvent event) {
        if (event.getImageSequenceBlock().isAutoplay()) {
            startDelayed(event.getImageSequenceBlock().getAutoplayDelay() * 1000);
        }
    }

    public class SwipeTapTouchListener implements OnTouchListener {

        public float mSwipeOffset = 0;
        public boolean mWasRunning = false;
        public long mDownTime;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Masking strips the pointer index, so multi-touch actions compare equal to the plain
            // constants.
            final int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownTime = System.currentTimeMillis();
                    mWasRunning = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mSwipeEnabled) {
                        // Records that a swipe interrupted playback, so the release goes through
                        // the start/stop branch below.
                        if (mIsRunning) mWasRunning = true;
                        stop();
                        // Keeps scrolling parents from taking over the drag while frames are
                        // scrubbed.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float currentX = 0;
                        if (event.getHistorySize() > 0) {
                            // Movement within this batched event: the current X minus the oldest
                            // historical X, or zero when there is no history.
                            currentX = event.getHistoricalX(0);
                        } else {
                            currentX = event.getX();
                        }
                        float diffX = event.getX() - currentX;
                        mSwipeOffset += diffX;
                        if (Math.abs(mSwipeOffset) > MIN_SWIPE_DISTANCE) {
                            // Dragging left steps back and dragging right steps forward, one frame
                            // per threshold crossing, after which the offset restarts from zero.
                            String nextFrame = mSwipeOffset < 0 ? getPrevious(true) : getNext(true);
                            mSwipeOffset = 0;
                            ImageView imageView = mSoftReferenceImageView.get();
                            imageView.setImageBitmap(
                                    ImageLoader.getInstance().loadImageSync(nextFrame, mDisplayImageOptions));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mSwipeOffset = 0;
                    getParent().requestDisallowInterceptTouchEvent(false);

                    // if <150ms -> consider as tap -> start or stop
                    if ( ((System.currentTimeMillis() - mDownTime)<150 && mTapEnabled)
                            || (mWasRunning)) {
                        if (mIsRunning && mTapEnabled) {
                            stop();
                        } else {
                            // When the loop budget is used up or autoplay stops at the ends, the
                            // loop counter resets, and a sequence resting on the last frame
                            // rewinds to the start so the next play runs a full pass.
                            if (mStopAutoPlayAtEnds || (mNumOfLoops >= mLoopCount-1)) {
                                mNumOfLoops = 0;
                                if (mIndex == mFrames.length - 1) {
                                    mIndex = 0;
                                }
                            }
                            start();
                        }
                    }
                    break;

            }
            // Consuming ACTION_DOWN is what delivers the following MOVE and UP events to this
            // listener.
            return true;
        }
    }

    /**
     * Only one timed loop runs at a time. If it is still active, setting mShouldRun keeps it
     * going, even after a stop() it has not yet noticed.
     */
    public synchronized void start() {
        mShouldRun = true;
        if (mIsRunning) return;
        Runnable mStatusChecker = new Runnable() {
            @Override
            public void run() {
                ImageView imageView = mSoftReferenceImageView.get();
                if(mShouldRun && imageView != null) {
                    mIsRunning = true;
                    // Reposts before advancing, so the next tick is scheduled even when
                    // getNextForAutoplay stops playback. That tick then sees mShouldRun false and
                    // ends the loop.
                    mHandler.postDelayed(this, mDelayMillis);
                    // While hidden, the loop keeps ticking but holds the current frame.
                    if (imageView.isShown()) {
                        String nextFrame = getNextForAutoplay();
                        imageView.setImageBitmap(
                                ImageLoader.getInstance().loadImageSync(nextFrame, mDisplayImageOptions));
                    }
                } else {
                    mIsRunning = false;
                }
            }
        };
        mHandler.post(mStatusChecker);
    }

    public void startDelayed(int millis) {
        // Posted on mHandler, so detaching also cancels a pending delayed start.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, millis);
    }

    public synchronized void stop() {
        mShouldRun = false;
    }

    private boolean mResumeOnAttach;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already registered the view, so registering again is needed only after a
        // detach has unregistered it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mResumeOnAttach) {
            mResumeOnAttach = false;
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Captured before stop() clears mShouldRun.
        mResumeOnAttach = mShouldRun;
        stop();
        // Removes the playback loop and any pending startDelayed runnable. mIsRunning is cleared
        // by hand because the removed loop can no longer clear it.
        mHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }
}
