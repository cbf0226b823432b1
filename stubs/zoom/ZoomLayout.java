// Small working replacement for the outside zoom layout library's ZoomLayout (not served by the
// registry), written from the app's callers: a FrameLayout whose content can be pinch-zoomed
// (1x to 4x) and panned while zoomed; a double tap toggles between 1x and 2x.
package zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout {
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;

    private float mScale = 1.0f;
    private float mTranslateX;
    private float mTranslateY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        setZoom(mScale * detector.getScaleFactor());
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScale <= MIN_ZOOM) {
                    return false;
                }
                mTranslateX -= dx;
                mTranslateY -= dy;
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(mScale > MIN_ZOOM ? MIN_ZOOM : 2.0f);
                return true;
            }
        });
    }

    public void setZoom(float zoom) {
        mScale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (mScale == MIN_ZOOM) {
            mTranslateX = 0;
            mTranslateY = 0;
        }
        apply();
    }

    private void apply() {
        // Panning stops at the edges of the zoomed content.
        float maxX = (getWidth() * (mScale - 1)) / 2f;
        float maxY = (getHeight() * (mScale - 1)) / 2f;
        mTranslateX = Math.max(-maxX, Math.min(maxX, mTranslateX));
        mTranslateY = Math.max(-maxY, Math.min(maxY, mTranslateY));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(mScale);
            child.setScaleY(mScale);
            child.setTranslationX(mTranslateX);
            child.setTranslationY(mTranslateY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getPointerCount() > 1 || mScale > MIN_ZOOM;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        if (mScale > MIN_ZOOM || event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || mScale > MIN_ZOOM;
    }
}
