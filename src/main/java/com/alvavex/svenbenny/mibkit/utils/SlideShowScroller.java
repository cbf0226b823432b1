/*
 * A Scroller that replaces every duration passed to startScroll with mScrollDuration, read from a
 * resource by the two-argument constructor or set through setScrollDuration.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.R;

public class SlideShowScroller extends Scroller {
    public int mScrollDuration;

    /**
     * This constructor does not set mScrollDuration, so it stays 0 until setScrollDuration is
     * called.
     */
    public SlideShowScroller(Context context) {
        super(context);
    }

    public SlideShowScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
        mScrollDuration = context.getResources().getInteger(R.integer.default_slideShow_pageTransition_scrollDuration);
    }


    /**
     * Set the duration used for every scroll
     */
    public void setScrollDuration(int scrollDuration) {
        mScrollDuration = scrollDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use the configured one instead
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}
