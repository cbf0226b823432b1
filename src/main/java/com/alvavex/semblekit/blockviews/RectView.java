/*
 * Draws a rectangle that fills the view, optionally with rounded corners, filled, stroked or both
 * according to the block's part bits. onLayout computes the outer rect, the corner radius and,
 * when a stroke is drawn, an inset stroke rect; onDraw uses the same radius for both shapes.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

public class RectView extends ShapeView {

    public final RectF mOuterRect = new RectF();
    public final RectF mStrokeRect = new RectF();
    public float mOuterRadius;

    public RectView(Context context, ShapeBlock block) {
        super(context, block);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bit 1: fill, bit 2: stroke
        if ((mShapeBlock.getBlockPart() & 1) != 0) {
            canvas.drawRoundRect(mOuterRect, mOuterRadius, mOuterRadius, mFillPaint);
        }
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            canvas.drawRoundRect(mStrokeRect, mOuterRadius, mOuterRadius, mStrokePaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mOuterRect.set(0, 0, getWidth(), getHeight());
        // The block's radius value is a fraction of half the shorter side: 0.5 on a 200×100 view
        // gives 25 px, and 1 turns the short sides into semicircles.
        mOuterRadius = (float) ((mShapeBlock.getRoundCornerRadius() * Math.min(getHeight(), getWidth())) / 2.0);
        // Insetting by half the stroke width keeps the centered stroke inside the view.
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            mStrokeRect.set(mOuterRect);
            mStrokeRect.inset(
                    pxFromDp(mShapeBlock.getStrokeWidth() / 2.0),
                    pxFromDp(mShapeBlock.getStrokeWidth() / 2.0));
        }
    }
}
