/*
 * Block drawing a shape with colour strings, a stroke width, a corner radius, a parts code and a
 * shape code. getView picks the view class from the shape code. The colour getters parse the
 * stored strings through SembleColor.rgba on every call.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.CircleView;
import com.alvavex.semblekit.blockviews.OvalView;
import com.alvavex.semblekit.blockviews.RectView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

public class ShapeBlock extends Block {

    @SuppressWarnings("SpellCheckingInspection")
    @SerializedName(value = "fillcolor")
    public String mFillColor;

    @SerializedName(value = "strokecolor")
    public String mStrokeColor;

    @SuppressWarnings("SpellCheckingInspection")
    @SerializedName(value = "strokewidth")
    public double mStrokeWidth = 0;

    @SerializedName(value = "corner")
    public double mRoundCornerRadius = 0;

    @SerializedName(value = "parts")
    public int mBlockPart = Fill;

    @SerializedName(value = "shape")
    public int mShape = None;

    @Override
    public BlockView getView(Context context, File pagePath) {
        @BlockShape int shape = getShape();

        // Rect (0) and RoundCornerRect (1) give RectView, Circle (2) gives CircleView and Oval (3)
        // gives OvalView. None also equals 0, so a missing shape draws a rectangle.
        switch (shape) {
            case Rect:
                return new RectView(context, this);
            case RoundCornerRect:
                return new RectView(context, this);
            case Circle:
                return new CircleView(context, this);
            case Oval:
                return new OvalView(context, this);
        }

        // Reached for any shape value outside 0 to 3, for example -1 or 7, which also get a
        // RectView.
        return new RectView(context, this);
    }

    public int getFillColor() {
        return SembleColor.rgba(mFillColor);
    }

    public int getStrokeColor() {
        return SembleColor.rgba(mStrokeColor);
    }

    public double getStrokeWidth() {
        return mStrokeWidth;
    }

    public double getRoundCornerRadius() {
        return mRoundCornerRadius;
    }

    @BlockShape
    public int getShape() {
        return mShape;
    }

    @BlockPart
    public int getBlockPart() {
        return mBlockPart;
    }
}
