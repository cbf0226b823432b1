/*
 * Frames its children with a stroked rectangle in the searched-block border color while consuming
 * no touches. Each constructor clears the will-not-draw flag, without which a FrameLayout skips
 * onDraw, and creates the paint used there.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import com.alvavex.svenbenny.mibkit.R;

public class HighlightBlockLayout extends FrameLayout {
    public Paint paint;

    @RequiresApi(api = 21)
    public HighlightBlockLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        paint =  new Paint();
    }

    public HighlightBlockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint =  new Paint();
    }

    public HighlightBlockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint =  new Paint();
    }

    public HighlightBlockLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        paint =  new Paint();
    }


    /**
     * Never intercepts, so child views keep receiving their touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Allow the touch events to pass through
        return false;
    }

    /**
     * Returning false leaves each touch unconsumed, so it is handed back up to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Allow the touch events to pass through
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.searched_block_border_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);

        Rect clipBounds = canvas.getClipBounds();
        // The 10 pixel stroke is centered on a rectangle inset one pixel from the clip bounds, so
        // roughly its outer half falls outside them.
        canvas.drawRect(new Rect(1, 1, clipBounds.right - 1, clipBounds.bottom - 1), paint);
    }
}
