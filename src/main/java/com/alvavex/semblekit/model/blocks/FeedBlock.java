/*
 * Block that renders a feed list through FeedView. It holds the feed source (type, URL and, for
 * CSV, separator and encoding codes), the row styling (background, alternating background and
 * separator line) and a list of FeedElement entries that lay out the pieces of each row. Colour
 * strings are kept raw from JSON and converted to ints by SembleColor.rgba on every getter call.
 * getView ignores pagePath.
 */
package com.alvavex.semblekit.model.blocks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.semblekit.utils.Rect;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class FeedBlock extends Block {

    @SerializedName(value = "feedType")
    public String mFeedType = FEED_TYPE_RSS;

    public static final String FEED_TYPE_RSS = "rss";
    public static final String FEED_TYPE_ATOM = "atom";
    public static final String FEED_TYPE_CSV = "csv";

    @SerializedName(value = "CSVSeparator")
    public int mCSVSeparator = 0;

    @SerializedName(value = "CSVEncoding")
    public int mCSVEncoding = ENCODING_UNKNOWN;

    public static final int ENCODING_UNKNOWN = -1;
    public static final int ENCODING_UTF_8 = 4;
    public static final int ENCODING_ISO_8859_1 = 5;

    @SerializedName(value = "feedURL")
    public String mfeedURL;

    @SerializedName(value = "backgroundColor")
    public String mBackgroundColor;

    @SerializedName(value = "alternativeBackgroundColor") // sic
    public String mAlternateBackgroundColor;

    /**
     * This boolean, from "alternateBackgroundColors", switches alternation on; the colour itself
     * comes from the separate "alternativeBackgroundColor" key above.
     */
    @SerializedName(value = "alternateBackgroundColors")
    public boolean mAlternateColor;

    @SerializedName(value = "separationLineColor")
    public String mSeparationLineColor;

    /**
     * Thickness is an int read straight from JSON, and nothing here converts its units.
     */
    @SerializedName(value = "separationLineThickness")
    public int mSeparationLineThickness;

    @SerializedName(value = "separationLineSeparateElements")
    public boolean mSeparationLine;


    @SerializedName(value = "elementArray")
    public List<FeedElement> mElements;

    @Override
    public BlockView getView(Context context, File pagePath) {
        return new FeedView(context, this);
    }

    public String getFeedURL() {
        return mfeedURL;
    }

    public int getBackgroundColor() {
        // Each call parses the stored string again, since nothing is cached.
        return SembleColor.rgba(mBackgroundColor);
    }

    public int getAlternateBackgroundColor() {
        return SembleColor.rgba(mAlternateBackgroundColor);
    }

    public boolean isAlternateColor() {
        return mAlternateColor;
    }

    public int getSeparationLineColor() {
        return SembleColor.rgba(mSeparationLineColor);
    }

    public int getSeparationLineThickness() {
        return mSeparationLineThickness;
    }

    public boolean isSeparationLine() {
        return mSeparationLine;
    }

    public List<FeedElement> getFeedElements() {
        return mElements;
    }

    public String getFeedType() {
        return mFeedType;
    }

    public int getCSVSeparator() {
        return mCSVSeparator;
    }

    public int getCSVEncoding() {
        return mCSVEncoding;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing FeedBlock. It describes one
     * positioned piece of a feed row: which element it shows, its rect, font settings, colour and
     * a type string.
     */
    public class FeedElement implements Serializable {

        @SerializedName(value = "element")
        public String mElement;

        @SerializedName(value = "rect")
        public Rect mRect;

        @SerializedName(value = "fontFamily")
        public String mFontFamily;

        @SerializedName(value = "fontName")
        public String mFontName;

        @SerializedName(value = "align")
        public String mFontAlign;

        @SerializedName(value = "fontSize")
        public int mFontSize;

        @SerializedName(value = "color")
        public String mFontColor;

        @SerializedName(value = "type")
        public String mType;

        public String element() {
            return mElement;
        }

        public Rect frame() {
            return mRect;
        }

        public String getFontName() {
            return mFontName;
        }

        @SuppressLint ("RtlHardcoded")
        public int getFontAlign() {
            // Maps the align string to a Gravity constant: "right" to RIGHT, "center" to CENTER,
            // "left" to LEFT, and any other string to START. mFontAlign must be non-null, because
            // a switch on a null String throws NullPointerException.
            switch (mFontAlign) {
                case "right":
                    return Gravity.RIGHT;

                case "center":
                    return Gravity.CENTER;

                case "left":
                    return Gravity.LEFT;

                default:
                    return Gravity.START;
            }
        }

        public int getFontSize() {
            return mFontSize;
        }

        public int getFontColor() {
            // Parses mFontColor through SembleColor.rgba on every call.
            return SembleColor.rgba(mFontColor);
        }

        public String type() {
            return mType;
        }
    }

    /**
     * FeedType and CSVEncoding are empty source-retention markers with no runtime effect.
     */
    @Retention (RetentionPolicy.SOURCE)
    public @interface FeedType {
    }

    @Retention (RetentionPolicy.SOURCE)
    public @interface CSVEncoding {
    }
}
