package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ScrollableViewPager extends ViewPager {

    public boolean mIsLockOnHorizontalAxis = false;
    public GestureDetector mGestureDetector;

    public boolean isLockOnHorizontalAxis() {
        return mIsLockOnHorizontalAxis;
    }

    /**
     * Reports a gesture as horizontal only when horizontal travel exceeds vertical travel.
     */
    public class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new HorizontalScrollListener());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Until locked, let the gesture detector decide whether the user scrolls horizontally
        if (!mIsLockOnHorizontalAxis) {
            // Once a horizontal scroll is detected, the lock holds for the rest of the gesture
            // without asking the detector again.
            mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
        }

        // Release the lock once the user lifts the finger
        if (event.getAction() == MotionEvent.ACTION_UP) mIsLockOnHorizontalAxis = false;

        // True keeps the parent view from intercepting the touch events while scrolling horizontally
        // False lets the parent use them, ex: scrolling up and down a ListView
        this.getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);

        return super.onTouchEvent(event);
    }
}
