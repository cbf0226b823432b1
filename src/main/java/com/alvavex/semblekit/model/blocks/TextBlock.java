/*
 * Holds one text block as read from JSON and turns its stored strings into Android values: the
 * alignment word becomes a Gravity flag and the background color string goes through
 * SembleColor.rgba. Both getView overloads end in a SembleTextView built around this block. The
 * three-argument overload first overwrites mAttributedStringJson with the string it is given, so
 * the view sees that value instead of the parsed one.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;
import android.view.Gravity;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleTextView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

public class TextBlock extends Block {
    @SerializedName("blockBackGroundColor")
    public String mTextBackgroundColor;
    @SerializedName("doesfillrect")
    public Boolean mFillRect = false;

    @SerializedName("attributedStringJSON")
    public String mAttributedStringJson;

    public Boolean mSimpleText;

    public float mTextSize = 18;
    public int mTextColor = 0xFF000000;
    @SerializedName("text-alignment")
    public String mTextAlign = "left";

    public Boolean fillRect() {
        return mFillRect;
    }
    public String getAttributedStringJson() {
        return mAttributedStringJson;
    }
    /**
     * Only the exact lowercase words right and center are matched; anything else, such as "Center"
     * or "justify", gives Gravity.LEFT. mTextAlign must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    public int getTextAlign() {
        switch (mTextAlign) {
            case "right":
                return Gravity.RIGHT;
            case "center":
                return Gravity.CENTER_HORIZONTAL;
            case "left":
            default:
                return Gravity.LEFT;
        }
    }
    public int getTextBackgroundColor() {
        return SembleColor.rgba(mTextBackgroundColor);
    }
    public int getTextColor() {
        return mTextColor;
    }
    public float getTextSize() {
        return mTextSize;
    }

    @Override
    public BlockView getView(Context context, File issueRootFileDir) {
        return new SembleTextView(context, this);
    }

    @Override
    public BlockView getView(Context context, File issueRootFileDir, String url) {
        mAttributedStringJson = url;
        return getView(context, issueRootFileDir);
    }

    public Boolean isSimpleText() {
        return Boolean.TRUE;
    }
}
