/*
 * Describes one layout block (its type, size, margins, pinning, snapping, optional popup and
 * transition, and its child items) and flattens it into an Android Parcel or rebuilds it from one.
 * The static getXFromString methods turn text attributes into the integer codes declared here, and
 * each falls back to its NONE or UNKNOWN code on null or unrecognised input. readFromParcel and
 * writeToParcel must handle fields in the same order, because a Parcel is read back by position.
 * The public fields are also exposed through plain getters and setters, plus a few derived queries
 * such as getPopupId, hasTransition and isPanningBlock.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.io.paths.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class Block implements Parcelable {
    /**
     * These four source-retained markers tag ints that carry the PINNING_*, PINNING_EDGE_*, TYPE_*
     * and SNAP_* codes below; they are dropped at compile time and add no runtime check, so any
     * int can still be stored.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PinningEdge {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BlockType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnapType {
    }

    /**
     * mPinning and mVerticalPinning share these codes: horizontal names (left, outer-left, right,
     * outer-right) and vertical names (top, outer-top, bottom, outer-bottom) form one range, 0 to
     * 8, where 0 means no pinning, and getPinningFromString parses both axes.
     */
    public static final int PINNING_OUTER_RIGHT = 4;
    public static final int PINNING_OUTER_LEFT = 2;
    public static final int PINNING_RIGHT = 3;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_TOP = 5;
    public static final int PINNING_OUTER_TOP = 6;
    public static final int PINNING_BOTTOM = 7;
    public static final int PINNING_OUTER_BOTTOM = 8;
    public static final int PINNING_NONE = 0;

    /**
     * Edge codes 0 to 5, used by both mPinningEdge and mVerticalPinningEdge; 0 is the value the
     * no-argument constructor sets.
     */
    public static final int PINNING_EDGE_RIGHT = 2;
    public static final int PINNING_EDGE_LEFT = 1;
    public static final int PINNING_EDGE_BOTTOM = 4;
    public static final int PINNING_EDGE_TOP = 3;
    public static final int PINNING_EDGE_CENTER = 5;
    public static final int PINNING_EDGE_NONE = 0;

    /**
     * Block kinds 0 to 8; 0 is what getBlockTypeFromString returns for null or unmatched names,
     * and what a new Block starts with.
     */
    public static final int TYPE_HTML = 3;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_IMAGESEQUENCE = 7;
    public static final int TYPE_MEDIA = 2;
    public static final int TYPE_POPUP = 4;
    public static final int TYPE_SLIDESHOW = 6;
    public static final int TYPE_SPACER = 5;
    public static final int TYPE_AD = 8;
    public static final int TYPE_UNKNOWN = 0;

    /**
     * Snap codes 0 to 3; hasSnapType treats any value other than SNAP_NONE (0) as snapping.
     */
    public static final int SNAP_INNER_TOP = 2;
    public static final int SNAP_OUTER_TOP = 3;
    public static final int SNAP_TOP = 1;
    public static final int SNAP_NONE = 0;

    public int mVerticalPinningEdge;
    /**
     * Child items; the no-argument constructor makes this an empty list, but setBlockItemList and
     * parcel reading can store null here.
     */
    public ArrayList<AbstractBlockItem> mBlockItemList;
    public int mCalculatedTopMargin;
    public int mContentHeight;
    public int mContentWidth;
    /**
     * Starts at -1 from the no-argument constructor rather than 0.
     */
    public int mHangOffset;
    public int mHeight;
    public String mId;
    public int mInitialHeight;
    public int mInitialWidth;
    public int mInitialX;
    public int mInitialY;
    public int mMarginBottom;
    public int mMarginLeft;
    public int mMarginRight;
    public int mMarginTop;
    /**
     * The no-argument constructor does not set this, so it stays 0.0 until setMaxZoom or parcel
     * reading assigns it.
     */
    public float mMaxZoom;
    public int mPinning;
    public int mVerticalPinning;
    public int mPinningEdge;
    public int mSnapType;
    /**
     * getPopupId returns an id only while this is non-null.
     */
    public PopupInfo mPopupInfo;
    public int mBackgroundColor;
    public int mSlideShowOffsetX;
    public int mSlideShowOffsetY;
    public boolean mIsPaginatedContent;
    public boolean mHideScrollbar;
    public String mSlideIndex = null;
    /**
     * Null means no transition; hasTransition and the presence byte in the parcel both test for
     * null.
     */
    public Transition mTransition;
    public int mType;
    public int mWidth;

    /**
     * Starts with no id, unknown type, zero size and margins, every pinning, edge and snap code at
     * its NONE value, hang offset -1 and an empty item list. mMaxZoom and the content and initial
     * geometry keep Java's zero and false defaults.
     */
    public Block() {
        this.mId = null;
        this.mType = TYPE_UNKNOWN;
        this.mHeight = 0;
        this.mWidth = 0;
        this.mHangOffset = -1;
        this.mMarginLeft = 0;
        this.mMarginTop = 0;
        this.mMarginRight = 0;
        this.mMarginBottom = 0;
        this.mSnapType = SNAP_NONE;
        this.mPinning = PINNING_NONE;
        this.mVerticalPinning = PINNING_NONE;
        this.mPinningEdge = PINNING_EDGE_NONE;
        this.mVerticalPinningEdge = PINNING_EDGE_NONE;
        this.mPopupInfo = null;
        this.mBackgroundColor = 0;
        this.mSlideShowOffsetX = 0;
        this.mSlideShowOffsetY = 0;
        this.mTransition = null;
        this.mBlockItemList = new ArrayList<>();
    }

    /**
     * Maps a block type name to a TYPE_* code. "image", "media", "html" and "popup" match in any
     * case, while "spacer", "slideshow", "imagesequence" and "ad" must match exactly, so "Spacer"
     * yields TYPE_UNKNOWN, as do null and unlisted names.
     */
    public static
    @BlockType
    int getBlockTypeFromString(String blockType) {
        if (blockType != null) {
            if (blockType.equalsIgnoreCase("image")) {
                return TYPE_IMAGE;
            }
            if (blockType.equalsIgnoreCase("media")) {
                return TYPE_MEDIA;
            }
            if (blockType.equalsIgnoreCase("html")) {
                return TYPE_HTML;
            }
            if (blockType.equalsIgnoreCase("popup")) {
                return TYPE_POPUP;
            }
            if (blockType.equals("spacer")) {
                return TYPE_SPACER;
            }
            if (blockType.equals("slideshow")) {
                return TYPE_SLIDESHOW;
            }
            if (blockType.equals("imagesequence")) {
                return TYPE_IMAGESEQUENCE;
            } else if (blockType.equals("ad")) {
                return TYPE_AD;
            }
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Maps a pinning name to a PINNING_* code, ignoring case; for example "Outer-Left" gives 2,
     * and null or any other text gives PINNING_NONE. The names are distinct, so the order of the
     * checks does not change the result.
     */
    public static
    @Pinning
    int getPinningFromString(String pinning) {
        if (pinning != null) {
            if (pinning.equalsIgnoreCase("left")) {
                return PINNING_LEFT;
            }
            if (pinning.equalsIgnoreCase("outer-left")) {
                return PINNING_OUTER_LEFT;
            }
            if (pinning.equalsIgnoreCase("right")) {
                return PINNING_RIGHT;
            }
            if (pinning.equalsIgnoreCase("outer-right")) {
                return PINNING_OUTER_RIGHT;
            }
            if (pinning.equalsIgnoreCase("top")) {
                return PINNING_TOP;
            }
            if (pinning.equalsIgnoreCase("outer-top")) {
                return PINNING_OUTER_TOP;
            }
            if (pinning.equalsIgnoreCase("bottom")) {
                return PINNING_BOTTOM;
            }
            if (pinning.equalsIgnoreCase("outer-bottom")) {
                return PINNING_OUTER_BOTTOM;
            }
        }
        return PINNING_NONE;
    }

    /**
     * Uses the same scheme for edges: left, right, top, bottom and center match in any case, and
     * anything else, including null, gives PINNING_EDGE_NONE.
     */
    public static
    @PinningEdge
    int getPinningEdgeFromString(String pinningEdge) {
        if (pinningEdge != null) {
            if (pinningEdge.equalsIgnoreCase("left")) {
                return PINNING_EDGE_LEFT;
            }
            if (pinningEdge.equalsIgnoreCase("right")) {
                return PINNING_EDGE_RIGHT;
            }
            if (pinningEdge.equalsIgnoreCase("top")) {
                return PINNING_EDGE_TOP;
            }
            if (pinningEdge.equalsIgnoreCase("bottom")) {
                return PINNING_EDGE_BOTTOM;
            }
            if (pinningEdge.equalsIgnoreCase("center")) {
                return PINNING_EDGE_CENTER;
            }
        }
        return PINNING_EDGE_NONE;
    }

    /**
     * Matches top, inner-top and outer-top in any case; note that "top" maps to 1 and "inner-top"
     * to 2, and any other input gives SNAP_NONE.
     */
    public static
    @SnapType
    int getSnapTypeFromString(String snapType) {
        if (snapType != null) {
            if (snapType.equalsIgnoreCase("top")) {
                return SNAP_TOP;
            }
            if (snapType.equalsIgnoreCase("inner-top")) {
                return SNAP_INNER_TOP;
            }
            if (snapType.equalsIgnoreCase("outer-top")) {
                return SNAP_OUTER_TOP;
            }
        }
        return SNAP_NONE;
    }

    /**
     * Builds the block only from the parcel, without running the no-argument defaults, so
     * mTransition stays null when the transition flag byte is 0.
     */
    public Block(final Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android's Parcelable protocol looks up this static CREATOR to rebuild Block instances, and
     * arrays of them, from a Parcel.
     */
    public static final Creator<Block> CREATOR = new Creator<Block>() {
        @Override
        public Block createFromParcel(final Parcel in) {
            return new Block(in);
        }

        @Override
        public Block[] newArray(final int size) {
            return new Block[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * moved in one method must be mirrored in the other, or every later value is read from the
     * wrong position.
     */
    private void readFromParcel(final Parcel in) {
        this.mId = in.readString();
        this.mType = in.readInt();
        this.mHeight = in.readInt();
        this.mWidth = in.readInt();
        this.mHangOffset = in.readInt();
        this.mMarginLeft = in.readInt();
        this.mMarginTop = in.readInt();
        this.mMarginRight = in.readInt();
        this.mMarginBottom = in.readInt();
        this.mSnapType = in.readInt();
        this.mPinning = in.readInt();
        this.mVerticalPinning = in.readInt();
        this.mPinningEdge = in.readInt();
        this.mVerticalPinningEdge = in.readInt();
        // PopupInfo's class loader lets the parcel resolve the concrete Parcelable class; a null
        // written by writeParcelable reads back as null.
        this.mPopupInfo = in.readParcelable(PopupInfo.class.getClassLoader());
        this.mBackgroundColor = in.readInt();
        this.mMaxZoom = in.readFloat();
        // Booleans travel as one byte, written as 1 or 0, and any positive byte reads back as
        // true.
        this.mIsPaginatedContent = in.readByte() > 0;
        this.mContentWidth = in.readInt();
        this.mContentHeight = in.readInt();
        this.mInitialX = in.readInt();
        this.mInitialY = in.readInt();
        this.mInitialWidth = in.readInt();
        this.mInitialHeight = in.readInt();
        this.mCalculatedTopMargin = in.readInt();
        this.mSlideShowOffsetX = in.readInt();
        this.mSlideShowOffsetY = in.readInt();
        this.mHideScrollbar = in.readByte() > 0;
        // A presence byte comes before the transition: 1 is followed by easing, effect and target
        // in that order, while 0 is followed by nothing and leaves mTransition null.
        final boolean isTransition = in.readByte() > 0;
        if (isTransition) {
            mTransition = new Transition();
            mTransition.setEasing(in.readInt());
            mTransition.setEffect(in.readInt());
            mTransition.setTarget(in.readString());
        }

        // Items are read with AbstractBlockItem's class loader so their concrete classes can be
        // resolved; the list comes last, matching the final writeList.
        mBlockItemList = in.readArrayList(AbstractBlockItem.class.getClassLoader());
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mId);
        dest.writeInt(this.mType);
        dest.writeInt(this.mHeight);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHangOffset);
        dest.writeInt(this.mMarginLeft);
        dest.writeInt(this.mMarginTop);
        dest.writeInt(this.mMarginRight);
        dest.writeInt(this.mMarginBottom);
        dest.writeInt(this.mSnapType);
        dest.writeInt(this.mPinning);
        dest.writeInt(this.mVerticalPinning);
        dest.writeInt(this.mPinningEdge);
        dest.writeInt(this.mVerticalPinningEdge);
        // The flags value passes through unchanged to the popup's own parcel writing.
        dest.writeParcelable(this.mPopupInfo, flags);
        dest.writeInt(this.mBackgroundColor);
        dest.writeFloat(this.mMaxZoom);
        dest.writeByte(this.mIsPaginatedContent ? (byte) 1 : 0);
        dest.writeInt(this.mContentWidth);
        dest.writeInt(this.mContentHeight);
        dest.writeInt(this.mInitialX);
        dest.writeInt(this.mInitialY);
        dest.writeInt(this.mInitialWidth);
        dest.writeInt(this.mInitialHeight);
        dest.writeInt(this.mCalculatedTopMargin);
        dest.writeInt(this.mSlideShowOffsetX);
        dest.writeInt(this.mSlideShowOffsetY);
        dest.writeByte(this.mHideScrollbar ? (byte) 1 : 0);
        // Only a non-null transition writes its three values, and it is guarded by the presence
        // byte that readFromParcel checks.
        if (mTransition != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(mTransition.getEasing());
            dest.writeInt(mTransition.getEffect());
            dest.writeString(mTransition.getTarget());
        } else {
            dest.writeByte((byte) 0);
        }
        // writeList writes each element with its class information, so every item must be a type
        // Parcel can write, such as a Parcelable.
        dest.writeList(mBlockItemList);
    }

    public boolean isPaginatedContent() {
        return mIsPaginatedContent;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect this block.
     */
    public ArrayList<AbstractBlockItem> getBlockItemList() {
        return mBlockItemList;
    }

    public int getCalculatedTopMargin() {
        return mCalculatedTopMargin;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getHangOffset() {
        return mHangOffset;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getId() {
        return mId;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    public int getType() {
        return mType;
    }

    public int getInitialHeight() {
        return mInitialHeight;
    }

    public int getInitialWidth() {
        return mInitialWidth;
    }

    public int getInitialX() {
        return mInitialX;
    }

    public int getInitialY() {
        return mInitialY;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public int getPinning() {
        return mPinning;
    }

    public int getVerticalPinning() {
        return mVerticalPinning;
    }

    public int getPinningEdge() {
        return mPinningEdge;
    }

    public int getVerticalPinningEdge() {
        return mVerticalPinningEdge;
    }

    /**
     * @return The popup Id
     */
    public String getPopupId() {
        // Generate this ID only if we actually have a popup
        if (null == mPopupInfo) {
            return null;
        }
        // The id is derived from the block id with a "pop:" prefix, so block "b7" gives "pop:b7"
        // and the value follows any later setId.
        return StringHelper.newBuilderWithString("pop:").append(mId).toString();
    }

    public PopupInfo getPopupInfo() {
        return mPopupInfo;
    }

    public int getSnapType() {
        return mSnapType;
    }

    public String getSlideIndex() {
        return mSlideIndex;
    }

    public int getSlideShowOffsetX() {
        return mSlideShowOffsetX;
    }

    public int getSlideShowOffsetY() {
        return mSlideShowOffsetY;
    }

    public Transition getTransition() {
        return mTransition;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean hasSnapType() {
        return mSnapType != SNAP_NONE;
    }

    public boolean hasTransition() {
        return null != mTransition;
    }

    public boolean hideScrollbar() {
        return mHideScrollbar;
    }

    /**
     * True when the content overflows the area left after margins on either axis. Example: width
     * 300 with left and right margins 20 and 30 leaves 250, so content width 260 pans, while 250
     * does not, because the test is strictly greater.
     */
    public boolean isPanningBlock() {
        return mContentWidth > mWidth - (mMarginLeft + mMarginRight) ||
                mContentHeight > mHeight - (mMarginTop + mMarginBottom);
    }

    public void setBackgroundColor(final int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Stores the caller's list reference, so the caller's later changes show up here; null is
     * accepted and getBlockItemList then returns null.
     */
    public void setBlockItemList(final ArrayList<AbstractBlockItem> blockItemList) {
        this.mBlockItemList = blockItemList;
    }

    public void setContentHeight(final int contentHeight) {
        mContentHeight = contentHeight;
    }

    public void setCalculatedTopMargin(final int calculatedTopMargin) {
        mCalculatedTopMargin = calculatedTopMargin;
    }

    public void setContentWidth(final int contentWidth) {
        mContentWidth = contentWidth;
    }

    public void setHangOffset(final int hangOffset) {
        mHangOffset = hangOffset;
    }

    public void setHeight(final int height) {
        mHeight = height;
    }

    public void setId(final String id) {
        mId = id;
    }

    public void setHideScrollbar(final boolean hideScrollbar) {
        mHideScrollbar = hideScrollbar;
    }

    public void setInitialHeight(final int height) {
        mInitialHeight = height;
    }

    public void setInitialWidth(final int width) {
        mInitialWidth = width;
    }

    public void setInitialX(final int x) {
        mInitialX = x;
    }

    public void setInitialY(final int y) {
        mInitialY = y;
    }

    public void setMaxZoom(final float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /**
     * isPanningBlock subtracts left plus right from the width and top plus bottom from the height,
     * so these four values shape its result.
     */
    public void setMargins(final int left, final int top, final int right, final int bottom) {
        this.mMarginLeft = left;
        this.mMarginTop = top;
        this.mMarginRight = right;
        this.mMarginBottom = bottom;
    }

    public void setPagedContent(final boolean isPagedContent) {
        mIsPaginatedContent = isPagedContent;
    }

    public void setPinning(@Pinning final int pinning) {
        mPinning = pinning;
    }

    public void setVerticalPinning(@Pinning final int verticalPinning) {
        mVerticalPinning = verticalPinning;
    }

    public void setPinningEdge(@PinningEdge final int pinningEdge) {
        mPinningEdge = pinningEdge;
    }

    public void setVerticalPinningEdge(@PinningEdge final int verticalPinningEdge) {
        mVerticalPinningEdge = verticalPinningEdge;
    }

    public void setPopupInfo(final PopupInfo popupInfo) {
        mPopupInfo = popupInfo;
    }

    public void setSlideIndex(final String index) {
        mSlideIndex = index;
    }

    public void setSlideShowOffsetX(final int slideShowOffsetX) {
        mSlideShowOffsetX = slideShowOffsetX;
    }

    public void setSlideShowOffsetY(final int slideShowOffsetY) {
        mSlideShowOffsetY = slideShowOffsetY;
    }

    public void setSnapType(@SnapType final int snapType) {
        mSnapType = snapType;
    }

    public void setTransition(final Transition transition) {
        mTransition = transition;
    }

    public void setType(@BlockType final int type) {
        mType = type;
    }

    public void setWidth(final int width) {
        mWidth = width;
    }
}
