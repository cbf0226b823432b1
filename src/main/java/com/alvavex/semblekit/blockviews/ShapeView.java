/*
 * Prepares anti-aliased fill and stroke paints once from the shape block, for the subclasses'
 * drawing code to use.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Paint;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

/**
 * Base of the shape blocks (rect, circle, oval): holds the fill and stroke paints made from the
 * block's colours and stroke width; subclasses draw the shape.
 */
public class ShapeView extends BlockView {

    public final ShapeBlock mShapeBlock;
    public final Paint mFillPaint;
    public final Paint mStrokePaint;

    public ShapeView(Context context, ShapeBlock shapeBlock) {
        super(context, shapeBlock);
        mShapeBlock = shapeBlock;

        // The paints are final and configured only here, so colour or width changes made to the
        // block after construction do not show.
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(mShapeBlock.getFillColor());

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(mShapeBlock.getStrokeColor());
        // The stroke width is in dp, like the line width of LineView.
        mStrokePaint.setStrokeWidth(pxFromDp(mShapeBlock.getStrokeWidth()));

        // A FrameLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }
}
