/*
 * Abstract base for layout blocks deserialized by Gson. It holds the shared fields for position,
 * link kind and targets, transition, tags, pinning and dynamic-height handling, plus the int
 * constants those fields take. Each subclass supplies its view through getView(Context, File); the
 * three-argument overload returns null unless a subclass overrides it. Blocks sort by the top of
 * their rect, with GroupBlocks first on ties.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.utils.Rect;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Block implements Serializable, Comparable<Block> {

    /**
     * The constants are grouped by the field they describe and are not unique across groups:
     * RoundCornerRect, Fill, Top and Back all equal 1, for example. A value's meaning therefore
     * depends on which field it came from.
     */
    public static final int None = 0;

    public static final int RoundCornerRect = 1;
    public static final int Fill = 1;
    public static final int Top = 1;
    public static final int Rect = 0;
    public static final int Circle = 2;
    public static final int Back = 1;

    public static final int Stroke = 2;
    public static final int Page = 2;
    public static final int Bottom = 2;
    public static final int Oval = 3;
    public static final int WebView = 3;
    public static final int RSSFeed = -1;

    public static final int Share = 4;
    public static final int Email = 6;
    public static final int Phone = 5;

    @SerializedName(value = "linkType")
    public int mLinkType = None;

    @SerializedName(value = "rect")
    public Rect mRect;

    @SerializedName(value = "linkID")
    public String mLinkId;

    @SerializedName(value = "weblink")
    public String mWebLink;

    @SerializedName(value = "sharelink")
    public String mShareLink;

    @SerializedName(value = "emaillink")
    public String mEmailLink;

    @SerializedName(value = "phonelink")
    public String mPhoneNumber;

    @SerializedName(value = "transition")
    public int mTransition;

    @SerializedName(value = "tags")
    public Tags mTags;

    @SerializedName(value = "pinning")
    public int mPinning;

    @SerializedName(value = "fromBottom")
    public float mPinningfromBottom;

    @SerializedName(value = "respectDH")
    public boolean mRespectDynamicHeight;

    /**
     * Each concrete block returns the view that renders it. pagePath is handed to views that use
     * it, such as the image views.
     */
    public abstract BlockView getView(Context context, File pagePath);

    // Default implementation for non-image blocks
    public BlockView getView(Context context, File pagePath, String contentPath) {
        return null;
    }

    public Rect getRect() {
        return mRect;
    }

    public String getWebLink() {
        return mWebLink;
    }

    public String getLinkId() {
        return mLinkId;
    }

    public int getTransition() {
        return mTransition;
    }

    public float getPinningBottom() {
        return mPinningfromBottom;
    }

    public int pinning() {
        return mPinning;
    }

    public Tags getTags() {
        return mTags;
    }

    public boolean isRespectDynamicHeight() {
        return mRespectDynamicHeight;
    }

    public int getLinkType() {
        return mLinkType;
    }

    public boolean hasLink() {
        return mLinkType != None;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public String getEmailLink() {
        return mEmailLink;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public boolean hasBackLink() {
        // True only when the link type equals Back (1); every other value, including None, gives
        // false.
        return mLinkType == Back;
    }

    @Override
    public int compareTo(Block another) {
        // Sorts ascending by mRect.top, so both blocks need a non-null rect. Example: tops 10 and
        // 20 give -1, and the block at 10 comes first.
        if (this.mRect.top < another.mRect.top) {
            return -1;
        } else if (this.mRect.top > another.mRect.top) {
            return 1;
        }

        // At the same top, GroupBlocks sort before other blocks
        if (this instanceof GroupBlock) {
            return -1;
        } else if (another instanceof GroupBlock) {
            return 1;
        }
        return 0;
    }

    /**
     * LinkType, BlockShape, BlockPart and Pinning are memberless source-retention markers: they
     * only label ints for tools and do not exist at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LinkType {
    }

    @Retention (RetentionPolicy.SOURCE)
    public @interface BlockShape {}

    @Retention (RetentionPolicy.SOURCE)
    public @interface BlockPart {}

    @Retention (RetentionPolicy.SOURCE)
    public @interface Pinning {}
}
