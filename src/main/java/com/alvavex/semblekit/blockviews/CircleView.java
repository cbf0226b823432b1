/*
 * Draws a circle centred in the view, with bit 1 of the block part selecting fill and bit 2
 * selecting stroke. onLayout sets the radius to half the shorter side before any drawing.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

public class CircleView extends ShapeView {

    public float mOuterRadius;

    public CircleView(Context context, ShapeBlock shapeBlock) {
        super(context, shapeBlock);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if((mShapeBlock.getBlockPart() & 1) != 0){
            canvas.drawCircle(getWidth() / 2.f, getHeight() / 2.f, mOuterRadius , mFillPaint);
        }
        if((mShapeBlock.getBlockPart() & 2) != 0){
            // The stroke is centred on its path, so shrinking the radius by half the stroke width
            // keeps it inside the view: 200x100 px with a 4 dp stroke at density 2 gives 50 - 4 =
            // 46.
            canvas.drawCircle(getWidth() / 2.f, getHeight()/2.f, mOuterRadius - pxFromDp(mShapeBlock.getStrokeWidth())/2.f, mStrokePaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mOuterRadius = (float) (Math.min(getHeight(), getWidth()) / 2.0);
    }
}
