/*
 * Shows an image through one transform matrix that holds both the fit-to-view scale and the user's
 * zoom and pan. A scale detector and a gesture detector both see every touch, and every change
 * they make to the matrix goes through fixTranslation, which clamps the pan and applies the matrix
 * to the view. mCurrentZoom tracks zoom relative to the fitted size, so resetZoom, which runs on
 * new drawables and size changes, resets it together with the matrix.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose picture fits the view and can be pinch-zoomed (up to mMaxZoom), panned while
 * zoomed and toggled between fit and 2x with a double tap. While zoomed in it keeps the parent
 * pager from taking the drag. Click and long-click listeners keep working.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * These zoom values are relative to the fitted picture, where 1 means the picture just fits
     * the view.
     */
    public float mMinZoom = 1f;
    public float mMaxZoom = 4f;
    public float mCurrentZoom = 1f;
    public Matrix mMatrix = new Matrix();
    public ScaleGestureDetector mScaleDetector;
    public GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The requested factor is clamped so the total zoom stays in range, then
                // recomputed. At zoom 3.5 with a pinch factor of 1.5 the target is min(4, 5.25) =
                // 4, so the matrix is scaled by 4 / 3.5, about 1.14, around the fingers' focus
                // point.
                float factor = detector.getScaleFactor();
                float target = Math.max(mMinZoom, Math.min(mMaxZoom, mCurrentZoom * factor));
                factor = target / mCurrentZoom;
                mCurrentZoom = target;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fit size a drag is not consumed, so nothing pans.
                if (mCurrentZoom <= mMinZoom) {
                    return false;
                }
                // Scroll distances are reported opposite to the finger's travel, hence the
                // negation.
                mMatrix.postTranslate(-dx, -dy);
                fixTranslation();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mCurrentZoom > mMinZoom) {
                    resetZoom();
                } else {
                    // Zooms to 2x around the tapped point. The scale multiplies onto the fitted
                    // matrix, so zoom 2 means twice the fitted size.
                    mCurrentZoom = 2f;
                    mMatrix.postScale(2f, 2f, e.getX(), e.getY());
                    fixTranslation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed single taps and long presses are turned into ordinary click events,
                // because onTouchEvent consumes every touch itself.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public boolean isZoomed() {
        return mCurrentZoom > mMinZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return mCurrentZoom;
    }

    /**
     * Fits the picture in the view, centred, at zoom 1.
     */
    public void resetZoom() {
        mCurrentZoom = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        // Without a drawable, a laid-out size or an intrinsic size, the matrix stays the identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales uniformly so the whole picture fits, then centres it. A 1000x500
            // picture in a 500x500 view becomes 500x250, with 125 px above and below.
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the zoomed picture covering the view where it can, and centred where it is smaller.
     */
    public void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The picture's own bounds are mapped through the current matrix to find where it sits
            // on screen.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // On each axis, a picture no larger than the view is centred, and a larger one is
            // shifted so no gap shows at either edge. A 1000 px wide picture at left 50 in a 500
            // px view gets dx = -50, which moves its left edge to 0.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // setImageDrawable can run from the superclass constructor before this class's field
        // initialisers, while mMatrix is still null.
        if (mMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits because the fitted scale depends on the view size; any zoom is dropped.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Always returning true keeps the rest of the gesture
        // coming to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // While zoomed (or pinching) the pager must not steal the gesture.
            getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
        }
        return true;
    }
}
