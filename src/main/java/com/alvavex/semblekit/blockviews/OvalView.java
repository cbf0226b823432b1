/*
 * Draws an oval that fills the view, using the fill and stroke paints from ShapeView. onLayout
 * sizes the fill oval to the view and, when a stroke is drawn, an inner oval for it; onDraw draws
 * whichever of the two the block's part bits select.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

public class OvalView extends ShapeView {

    public final RectF mOuterOval = new RectF();
    public final RectF mStrokeOval = new RectF();

    public OvalView(Context context, ShapeBlock block) {
        super(context, block);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bit 1: fill, bit 2: stroke
        if ((mShapeBlock.getBlockPart() & 1) != 0) {
            canvas.drawOval(mOuterOval, mFillPaint);
        }
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            canvas.drawOval(mStrokeOval, mStrokePaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mOuterOval.set(0, 0, getWidth(), getHeight());
        // Android strokes are centered on the path, so insetting by half the stroke width keeps
        // the whole stroke inside the view; a 4 dp stroke at density 2 insets 4 px on each side.
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            mStrokeOval.set(mOuterOval);
            mStrokeOval.inset(
                    pxFromDp(mShapeBlock.getStrokeWidth() / 2.0),
                    pxFromDp(mShapeBlock.getStrokeWidth() / 2.0));
        }
    }
}
