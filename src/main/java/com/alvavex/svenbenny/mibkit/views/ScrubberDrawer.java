/*
 * Shows and hides itself by moving along the Y axis. open and close jump straight to the end
 * state, and animateOpen and animateClose run a 250 ms translation. mOpened records the target
 * state, so callbacks that run later can tell whether the drawer was reversed in the meantime.
 * Visibility becomes VISIBLE before any slide in, and becomes INVISIBLE only once a slide out has
 * finished.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Drawer at the bottom of the issue view (id R.id.scrubber_drawer) that holds the scrubber.
 * It slides up into view with animateOpen and back down out of view with animateClose, like a
 * SlidingDrawer without a handle. It starts closed.
 */
public class ScrubberDrawer extends FrameLayout {

    public static final int ANIMATION_DURATION = 250;

    /**
     * Set at the start of every open or close call, before any animation, and read by the
     * callbacks later; writing it directly changes neither visibility nor translation.
     */
    public boolean mOpened = false;

    public ScrubberDrawer(Context context) {
        this(context, null, 0);
    }

    public ScrubberDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrubberDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starts invisible with no translation, so if animateOpen runs on a laid-out drawer that
        // was never closed, the slide goes from 0 to 0 and the drawer simply appears.
        setVisibility(View.INVISIBLE);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void open() {
        mOpened = true;
        // Cancels a running slide so that it cannot keep moving the view after the jump.
        animate().cancel();
        setTranslationY(0);
        setVisibility(View.VISIBLE);
    }

    public void close() {
        mOpened = false;
        animate().cancel();
        // Moved down by its full height, so it sits just below its laid-out position.
        setTranslationY(getHeight());
        setVisibility(View.INVISIBLE);
    }

    public void animateOpen() {
        mOpened = true;
        setVisibility(View.VISIBLE);
        // With a height of 0 the start offset would be 0 and nothing would slide, so the animation
        // waits for the first layout.
        if (getHeight() == 0) {
            // Not laid out yet: slide in once the height is known.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so it runs only once; if animateClose was
                    // called in the meantime, mOpened is false and nothing happens.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mOpened) {
                        setTranslationY(getHeight());
                        animate().translationY(0).setDuration(ANIMATION_DURATION).start();
                    }
                }
            });
            return;
        }
        animate().cancel();
        animate().translationY(0).setDuration(ANIMATION_DURATION).start();
    }

    public void animateClose() {
        mOpened = false;
        animate().cancel();
        // Slides down by its own height; the end action does not run if a later call cancels this
        // animation.
        animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // A drawer reopened during the animation stays visible.
                if (!mOpened) {
                    setVisibility(View.INVISIBLE);
                }
            }
        }).start();
    }
}
