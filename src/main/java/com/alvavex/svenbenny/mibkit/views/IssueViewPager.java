/*
 * ViewPager subclass that only guards its two touch entry points, catching any
 * IllegalArgumentException thrown by ViewPager's own handling; paging otherwise works exactly as
 * in ViewPager.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Horizontal pager over the verticals of an issue (id R.id.pager). VerticalView and
 * OverlayViewPager hand it touch events directly through onTouchEvent when a gesture that started
 * on them turns out to be a page swipe.
 */
public class IssueViewPager extends ViewPager {

    public static final String LOG_TAG = IssueViewPager.class.getSimpleName();

    public IssueViewPager(Context context) {
        super(context);
    }

    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events forwarded from children can carry pointer ids the pager never saw down; those
        // errors are treated as not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the gesture with the child.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning true reports the event as consumed, so it is not offered to other views
            // even though the pager dropped it.
            return true;
        }
    }
}
