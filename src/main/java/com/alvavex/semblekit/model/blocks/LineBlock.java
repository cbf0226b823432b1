/*
 * Block drawing a divider line through LineView. The colour string is parsed by SembleColor.rgba
 * on every getLineColor call; the float width defaults to 0 and the vertical flag to false.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.LineView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

public class LineBlock extends Block {

    @SerializedName(value = "color")
    public String mLineColor;

    @SerializedName(value = "width")
    public float mLineWidth = 0;

    @SerializedName(value = "vertical")
    public boolean mVerticalDivider = false;

    @Override
    public BlockView getView(Context context, File pagePath) {
        // pagePath is unused, because the view reads everything from this block.
        return new LineView(context, this);
    }

    public int getLineColor() {
        return SembleColor.rgba(mLineColor);
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public boolean isVerticalDivider() {
        return mVerticalDivider;
    }
}
