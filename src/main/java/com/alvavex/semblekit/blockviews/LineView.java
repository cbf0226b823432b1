/*
 * Draws one straight line across the view: a horizontal line, or a vertical one when the block is
 * a vertical divider, using the block's color and dp width. onLayout writes the endpoints into two
 * reused Points, and onDraw strokes between them; before the first layout both points sit at
 * (0,0).
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.alvavex.semblekit.model.blocks.LineBlock;

public class LineView extends BlockView {

    public final LineBlock mBlock;
    public final Paint mPaint;
    public final Point mStartPoint;
    public final Point mToPoint;

    public LineView(Context context, LineBlock block) {
        super(context, block);
        mBlock = block;
        mPaint = new Paint();
        mPaint.setColor(mBlock.getLineColor());
        mPaint.setStrokeWidth(pxFromDp(mBlock.getLineWidth()));
        mPaint.setStyle(Paint.Style.STROKE);
        mStartPoint = new Point(0, 0);
        mToPoint = new Point(0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(mStartPoint.x, mStartPoint.y, mToPoint.x, mToPoint.y, mPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // h is the view's width for a vertical divider and its height otherwise.
        int h = mBlock.isVerticalDivider() ? right - left : bottom - top;
        // Offset that centers a stroke of the line width across the view's height, or across its
        // width for a vertical divider.
        int p = (int) ((h - pxFromDp(mBlock.getLineWidth())) / 2);

        // For a horizontal line in a 40 px tall view with a 4 px stroke, p is 18, so the line runs
        // at y 18 from x 0 to the view's width.
        if (mBlock.isVerticalDivider()) {
            mStartPoint.x = p;
            mStartPoint.y = 0;
            mToPoint.x = p;
            mToPoint.y = getHeight();
        } else {
            mStartPoint.x = 0;
            mStartPoint.y = p;
            mToPoint.x = getWidth();
            mToPoint.y = p;
        }
    }

}
