/*
 * Holds what the reader needs to open one issue: its folder, display and navigation options, page
 * size, the ordered verticals with their heights, the overlays, the table of contents and the
 * playlist. The collection getters return the live lists rather than copies, so code that fills
 * them and code that reads them share the same objects. The page size comes from the device string
 * and falls back to the display metrics. Parcelable lets the whole issue travel between
 * components, lists included, so writeToParcel and the Parcel constructor must treat the fields in
 * exactly the same order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.util.ArrayList;

/**
 * One MIB issue as described by its issue.xml (see IssueParser): the folder it lives in, its
 * reading options, the verticals in reading order with their heights, the overlay verticals,
 * the table of contents and the audio playlist.
 */
public class MIBIssue implements Parcelable {

    /**
     * How the reader navigates: Default shows the chrome and uses hot zones; LinksNoChrome moves
     * only through links and keeps the chrome hidden.
     */
    public enum NavigationType {
        Default,
        LinksNoChrome
    }

    /**
     * Maps the navigation-type attribute ("default", "links-no-chrome", or an enum name, any
     * case) to its type; null for a missing or unknown value.
     */
    public static NavigationType getNavigationTypeFromString(String text) {
        // Null yields null, not Default; the field itself starts at Default.
        if (text == null) {
            return null;
        }
        // Dashes and underscores are dropped before comparing, so "links-no-chrome" becomes
        // "linksnochrome" and matches LinksNoChrome ignoring case, and "default" matches Default.
        final String wanted = text.replace("-", "").replace("_", "").trim();
        for (NavigationType type : NavigationType.values()) {
            if (type.name().equalsIgnoreCase(wanted)) {
                return type;
            }
        }
        return null;
    }

    private String mMIBPath;
    private String mVersion;
    private int mOrientation = 0;
    private boolean mLongPressOnly = false;
    private boolean mIssueNavigationIndicatorsDisabled = false;
    private boolean mDeckViewSlideIndicatorsDisabled = false;
    private NavigationType mNavigationType = NavigationType.Default;
    private boolean mJumpLinkAnimationDisabled = false;
    private int mHotZoneFlag = 7;
    private boolean mCompactVerticals = false;
    private boolean mBookmarksEnabled = true;
    private boolean mSearchEnable = false;
    private String mBrand;
    private String mIssueGUID;
    private String mDescription;
    private String mIssueShortDescription;
    private String mReleasedAt;
    private String mDevice;
    /**
     * The page size stays 1024 by 768 until setDevice finds a size in the device string or in the
     * display metrics.
     */
    private int mIssueHeight = 1024;
    private int mIssueWidth = 768;
    /**
     * The TOC size stays -1 until a setter supplies one.
     */
    private int mTocWidth = -1;
    private int mTocHeight = -1;
    private VerticalListElement mTOC;
    private float mHotZoneMargin = 0f;
    /**
     * The collection fields are final and created empty, then only added to. References handed out
     * by the getters therefore stay valid, and the Parcel constructor can read straight into these
     * lists.
     */
    private final ArrayList<VerticalListElement> mVerticalList = new ArrayList<VerticalListElement>();
    private final ArrayList<Float> mVerticalHeightList = new ArrayList<Float>();
    private final ArrayList<VerticalListElement> mOverlay = new ArrayList<VerticalListElement>();
    private final ArrayList<PlaylistItem> mPlaylistMedia = new ArrayList<PlaylistItem>();

    /**
     * @param mibPath the issue folder (holding issue.xml and verticals/)
     */
    public MIBIssue(String mibPath) {
        mMIBPath = mibPath;
    }

    public String getMIBPath() {
        return mMIBPath;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    /**
     * 0 any orientation, 1 portrait, 2 landscape.
     */
    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public boolean getLongPressOnly() {
        return mLongPressOnly;
    }

    public void setLongPressOnly(boolean longPressOnly) {
        mLongPressOnly = longPressOnly;
    }

    public boolean isIssueNavigationIndicatorsDisabled() {
        return mIssueNavigationIndicatorsDisabled;
    }

    public void setIssueNavigationIndicatorsDisabled(boolean disabled) {
        mIssueNavigationIndicatorsDisabled = disabled;
    }

    public boolean isDeckViewSlideIndicatorsDisabled() {
        return mDeckViewSlideIndicatorsDisabled;
    }

    public void setDeckViewSlideIndicatorsDisabled(boolean disabled) {
        mDeckViewSlideIndicatorsDisabled = disabled;
    }

    public NavigationType getNavigationType() {
        return mNavigationType;
    }

    public void setNavigationType(NavigationType navigationType) {
        mNavigationType = navigationType;
    }

    public boolean isJumpLinkAnimationDisabled() {
        return mJumpLinkAnimationDisabled;
    }

    public void setJumpLinkAnimationDisabled(boolean disabled) {
        mJumpLinkAnimationDisabled = disabled;
    }

    /**
     * Bit mask of the hot zones in use (7 = all, 0 = none).
     */
    public int getHotZoneFlag() {
        return mHotZoneFlag;
    }

    public void setHotZoneFlag(int hotZoneFlag) {
        mHotZoneFlag = hotZoneFlag;
    }

    public boolean isVerticalsCompact() {
        return mCompactVerticals;
    }

    public void setCompactVerticals(boolean compactVerticals) {
        mCompactVerticals = compactVerticals;
    }

    public boolean isBookmarksEnabled() {
        return mBookmarksEnabled;
    }

    public void setBookmarksEnabled(boolean bookmarksEnabled) {
        mBookmarksEnabled = bookmarksEnabled;
    }

    public boolean isSearchEnable() {
        return mSearchEnable;
    }

    public void setSearchEnable(boolean searchEnable) {
        mSearchEnable = searchEnable;
    }

    public String getBrand() {
        return mBrand;
    }

    public void setBrand(String brand) {
        mBrand = brand;
    }

    public String getIssueGUID() {
        return mIssueGUID;
    }

    public void setIssueGUID(String issueGUID) {
        mIssueGUID = issueGUID;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getIssueShortDescription() {
        return mIssueShortDescription;
    }

    public void setIssueShortDescription(String shortDescription) {
        mIssueShortDescription = shortDescription;
    }

    /**
     * Release date text; null unless set.
     */
    public String getReleasedAt() {
        return mReleasedAt;
    }

    public String getDevice() {
        return mDevice;
    }

    /**
     * Sets the device the issue was made for, e.g. "iPad_1024x768": the second '_'-separated
     * token is read as HEIGHTxWIDTH, the issue's page size (the convention Vertical.setDevice
     * uses). A device string without a size takes the size of the display.
     */
    public void setDevice(String device, DisplayMetrics displayMetrics) {
        // The raw string is kept as given, even when no size can be read from it.
        mDevice = device;
        boolean sizeSet = false;
        if (device != null) {
            // Example: "iPad_1024x768" splits into "iPad" and "1024x768", then into "1024" and
            // "768", giving height 1024 and width 768. Tokens after the second are ignored.
            final String[] tokens = device.split("_");
            if (tokens.length > 1) {
                final String[] size = tokens[1].split("x");
                if (size.length > 1) {
                    try {
                        mIssueHeight = Integer.parseInt(size[0].trim());
                        mIssueWidth = Integer.parseInt(size[1].trim());
                        sizeSet = true;
                    } catch (NumberFormatException e) {
                        // A non-number falls back to the display. If only the width fails to
                        // parse, the height already read stays unless display metrics replace it.
                        sizeSet = false;
                    }
                }
            }
        }
        // The fallback is always portrait: a 1920 by 1080 display gives height 1920 and width
        // 1080. With no metrics and no readable size, the previous size is kept (1024 by 768 at
        // first).
        if (!sizeSet && displayMetrics != null) {
            mIssueHeight = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
            mIssueWidth = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        }
    }

    public int getIssueWidth() {
        return mIssueWidth;
    }

    public int getIssueHeight() {
        return mIssueHeight;
    }

    public int getTocWidth() {
        return mTocWidth;
    }

    public void setTocWidth(int tocWidth) {
        mTocWidth = tocWidth;
    }

    public int getTocHeight() {
        return mTocHeight;
    }

    public void setTocHeight(int tocHeight) {
        mTocHeight = tocHeight;
    }

    public VerticalListElement getTOC() {
        return mTOC;
    }

    public void setTOC(VerticalListElement toc) {
        mTOC = toc;
    }

    public boolean hasTOC() {
        return mTOC != null;
    }

    public float getHotZoneMargin() {
        return mHotZoneMargin;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        mHotZoneMargin = hotZoneMargin;
    }

    /**
     * The verticals in reading order; filled in place by the parser.
     */
    public ArrayList<VerticalListElement> getVerticalList() {
        return mVerticalList;
    }

    /**
     * Heights of the verticals, index for index with getVerticalList().
     */
    public ArrayList<Float> getVerticalHeightList() {
        return mVerticalHeightList;
    }

    /**
     * The overlay verticals in document order.
     */
    public ArrayList<VerticalListElement> getOverlay() {
        return mOverlay;
    }

    public ArrayList<PlaylistItem> getPlaylistMedia() {
        return mPlaylistMedia;
    }

    public void addPlaylistMedia(PlaylistItem item) {
        mPlaylistMedia.add(item);
    }

    public boolean hasPlaylistMedia() {
        return !mPlaylistMedia.isEmpty();
    }

    /**
     * Name of the vertical (or overlay vertical) stored under the given link; null if none.
     */
    public String getVerticalNameFromLink(String link) {
        // A null link returns null without scanning.
        if (link == null) {
            return null;
        }
        // Verticals are searched before overlays, so a link present in both resolves to the
        // vertical's name. Within each list the first match wins.
        for (VerticalListElement element : mVerticalList) {
            if (link.equals(element.getLink())) {
                return element.getName();
            }
        }
        for (VerticalListElement element : mOverlay) {
            if (link.equals(element.getLink())) {
                return element.getName();
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of MIBIssue(Parcel). Adding or moving a field means
        // changing both in step, or every later field is read from the wrong place.
        dest.writeString(mMIBPath);
        dest.writeString(mVersion);
        dest.writeInt(mOrientation);
        // Booleans travel as the ints 1 or 0.
        dest.writeInt(mLongPressOnly ? 1 : 0);
        dest.writeInt(mIssueNavigationIndicatorsDisabled ? 1 : 0);
        dest.writeInt(mDeckViewSlideIndicatorsDisabled ? 1 : 0);
        // -1 stands for a null navigation type; any other value is the ordinal, which the reader
        // maps back through values().
        dest.writeInt(mNavigationType == null ? -1 : mNavigationType.ordinal());
        dest.writeInt(mJumpLinkAnimationDisabled ? 1 : 0);
        dest.writeInt(mHotZoneFlag);
        dest.writeInt(mCompactVerticals ? 1 : 0);
        dest.writeInt(mBookmarksEnabled ? 1 : 0);
        dest.writeInt(mSearchEnable ? 1 : 0);
        dest.writeString(mBrand);
        dest.writeString(mIssueGUID);
        dest.writeString(mDescription);
        dest.writeString(mIssueShortDescription);
        dest.writeString(mReleasedAt);
        dest.writeString(mDevice);
        dest.writeInt(mIssueHeight);
        dest.writeInt(mIssueWidth);
        dest.writeInt(mTocWidth);
        dest.writeInt(mTocHeight);
        // The TOC is written as a Parcelable, so a null TOC round-trips as null.
        dest.writeParcelable(mTOC, flags);
        dest.writeFloat(mHotZoneMargin);
        dest.writeTypedList(mVerticalList);
        // The boxed Float heights have no typed-list helper, so they go as a count followed by
        // each value. A null entry is sent as 0f.
        dest.writeInt(mVerticalHeightList.size());
        for (Float height : mVerticalHeightList) {
            dest.writeFloat(height == null ? 0f : height);
        }
        dest.writeTypedList(mOverlay);
        dest.writeTypedList(mPlaylistMedia);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; every field initializer
     * value is overwritten.
     */
    protected MIBIssue(Parcel in) {
        mMIBPath = in.readString();
        mVersion = in.readString();
        mOrientation = in.readInt();
        mLongPressOnly = in.readInt() != 0;
        mIssueNavigationIndicatorsDisabled = in.readInt() != 0;
        mDeckViewSlideIndicatorsDisabled = in.readInt() != 0;
        final int navigationType = in.readInt();
        // Example: 1 decodes to LinksNoChrome, and -1 back to null.
        mNavigationType = navigationType < 0 ? null : NavigationType.values()[navigationType];
        mJumpLinkAnimationDisabled = in.readInt() != 0;
        mHotZoneFlag = in.readInt();
        mCompactVerticals = in.readInt() != 0;
        mBookmarksEnabled = in.readInt() != 0;
        mSearchEnable = in.readInt() != 0;
        mBrand = in.readString();
        mIssueGUID = in.readString();
        mDescription = in.readString();
        mIssueShortDescription = in.readString();
        mReleasedAt = in.readString();
        mDevice = in.readString();
        mIssueHeight = in.readInt();
        mIssueWidth = in.readInt();
        mTocWidth = in.readInt();
        mTocHeight = in.readInt();
        mTOC = in.readParcelable(VerticalListElement.class.getClassLoader());
        mHotZoneMargin = in.readFloat();
        // readTypedList fills the final lists, still empty at this point, with elements built by
        // each type's CREATOR.
        in.readTypedList(mVerticalList, VerticalListElement.CREATOR);
        final int heights = in.readInt();
        for (int i = 0; i < heights; i++) {
            mVerticalHeightList.add(in.readFloat());
        }
        in.readTypedList(mOverlay, VerticalListElement.CREATOR);
        in.readTypedList(mPlaylistMedia, PlaylistItem.CREATOR);
    }

    public static final Creator<MIBIssue> CREATOR = new Creator<MIBIssue>() {
        @Override
        public MIBIssue createFromParcel(Parcel in) {
            return new MIBIssue(in);
        }

        @Override
        public MIBIssue[] newArray(int size) {
            return new MIBIssue[size];
        }
    };
}
