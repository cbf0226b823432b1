/*
 * Draws its rows through a canvas scale and a horizontal offset, kept in mScaleFactor and mPosX. A
 * pinch detector and a gesture detector see every touch and update these two values. Vertical
 * scrolling is left to the ListView itself. While the list is zoomed, or touched with more than
 * one finger, it asks its parent not to intercept, so a surrounding pager does not take the
 * gesture.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

/**
 * ListView of PDF pages that can be pinch-zoomed (1x to 3x) and panned sideways while zoomed; a
 * double tap returns to 1x. The deck treats it as an interactive block that handles its own
 * gestures.
 */
public class ZoomListView extends ListView {
    public static final float MIN_ZOOM = 1.0f;
    public static final float MAX_ZOOM = 3.0f;

    public float mScaleFactor = MIN_ZOOM;
    public float mPosX;
    public float mPosY;
    public float mFocusX;
    public ScaleGestureDetector mScaleDetector;
    public GestureDetector mGestureDetector;

    public ZoomListView(Context context) {
        this(context, null);
    }

    public ZoomListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor multiplies the current zoom and is then clamped: at 2.5, a 1.5
                // pinch would give 3.75 and is held at 3.
                mScaleFactor = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mScaleFactor * detector.getScaleFactor()));
                mFocusX = detector.getFocusX();
                // Clamping again after a zoom-out keeps the offset inside the smaller zoomed
                // width.
                clampPosition();
                invalidate();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning applies only while zoomed; at 1x the offset stays where it is.
                if (mScaleFactor > MIN_ZOOM) {
                    // Dragging left gives a positive dx, so mPosX falls and the content moves
                    // left.
                    mPosX -= dx;
                    clampPosition();
                    invalidate();
                }
                // onTouchEvent ignores this result and always passes the event on to the ListView.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mScaleFactor = MIN_ZOOM;
                mPosX = 0;
                mPosY = 0;
                invalidate();
                return true;
            }
        });
    }

    public void clampPosition() {
        // The zoomed content is wider than the view by width times (scale - 1): a 1000 px view at
        // 2x can shift between -1000 and 0.
        float maxX = getWidth() * (mScaleFactor - 1);
        mPosX = Math.max(-maxX, Math.min(0, mPosX));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        if (getParent() != null) {
            // Both detectors run before this check, so it sees the zoom just applied.
            getParent().requestDisallowInterceptTouchEvent(mScaleFactor > MIN_ZOOM || ev.getPointerCount() > 1);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Translate, then scale: the zoom is anchored at the top-left corner and then shifted by
        // mPosX. save and restore keep the transform from reaching later drawing.
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
