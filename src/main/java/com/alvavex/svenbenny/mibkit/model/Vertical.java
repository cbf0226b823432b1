/*
 * Holds one vertical's identifiers, flags, sharing URLs, colors, device size, a primary and an
 * alternate tower and deck, and two string-keyed maps of blocks. When the dual-layout flag is set,
 * the stored layout orientation picks the alternate tower and deck for landscape and the primary
 * ones otherwise. The visit methods walk the chosen deck's slides and the chosen tower's blocks
 * and pass every block item to a callback. Instances travel through Android Parcels, so
 * writeToParcel and readFromParcel must keep exactly the same field order. Each map is preceded by
 * a presence byte, so a null map comes back as null.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Model class for a vertical
 */
public class Vertical implements Parcelable {

    /**
     * Callback invoked once per block item by the visit methods; it only ever sees items from the
     * active deck and the active tower, never from the inactive pair.
     */
    public interface BlockVisitor {
        public void visit(AbstractBlockItem mediaBlockItem);
    }

    public String mVerticalId;
    public String mArticleId;
    public String mArticlePart;
    public boolean mIsTOC;
    public boolean mIncludeInIssuePreview;
    public boolean mSharingEnabled;
    public URL mSharingUrl;
    public String mCustomSharingUrl;
    public boolean mOverlay;
    public String mVerticalCustomSharingUrl;
    public boolean mTowerFollowsDeck;
    public boolean mDoubleTapEnabled;
    public boolean mIsDualLayout;
    public boolean mBookmarkDisabled;
    public int mOrientation;
    public int mLayoutOrientation; //Stores orientation of the device in case if Vertical supports two orientations
    public int mBackgroundColor;
    /**
     * Both maps are null until set: the constructor sets the click map to null and never creates
     * the media map, so callers must null-check them before use.
     */
    public HashMap<String, Block> mClickReferenceHashMap;
    public HashMap<String, Block> mMediaReferenceHashMap;
    public int mKnockbackColor;
    public float mKnockbackAlpha;
    public boolean hasKnockback;
    /**
     * The primary tower and deck are used when dual layout is off or the layout orientation is not
     * landscape; the Alt pair is used only for landscape under dual layout.
     */
    public Tower mTower;
    public Deck mDeck;
    public Tower mAltTower;
    public Deck mAltDeck;

    /**
     * mHeight and mWidth are derived from mDevice only inside setDevice; assigning the public
     * fields directly leaves them out of step.
     */
    public String mDevice;
    public String mPluginVersion;
    public String mMibVersion;
    public int mHeight;
    public int mWidth;

    public String getMibVersion() {
        return mMibVersion;
    }

    public void setMibVersion(String mibVersion) {
        this.mMibVersion = mibVersion;
    }

    public String getPluginVersion() {
        return mPluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.mPluginVersion = pluginVersion;
    }


    /**
     * Fields not set here (mOverlay, mIsDualLayout, mBookmarkDisabled, mLayoutOrientation,
     * mDevice, mHeight, mWidth, the media map) keep Java defaults, so the size stays 0 by 0 until
     * setDevice is called.
     */
    public Vertical() {
        mVerticalId = null;
        mArticleId = null;
        mArticlePart = null;
        mIsTOC = false;
        mIncludeInIssuePreview = false;
        mSharingEnabled = false;
        mSharingUrl = null;
        mCustomSharingUrl = null;
        mVerticalCustomSharingUrl = null;
        mTowerFollowsDeck = false;
        mDoubleTapEnabled = false;
        mOrientation = 0;
        mBackgroundColor = 0;
        mKnockbackColor = 0;
        mKnockbackAlpha = 0;
        hasKnockback = false;
        mTower = null;
        mDeck = null;
        mAltTower = null;
        mAltDeck = null;

        setClickReferenceHashMap(null);
    }

    public String getVerticalId() {
        return this.mVerticalId;
    }

    public void setVerticalId(String theValue) {
        this.mVerticalId = theValue;
    }

    public String getArticleId() {
        return this.mArticleId;
    }

    public void setArticleId(String theValue) {
        this.mArticleId = theValue;
    }

    public String getArticlePart() {
        return this.mArticlePart;
    }

    public void setArticlePart(String theValue) {
        this.mArticlePart = theValue;
    }

    public boolean isTOC() {
        return this.mIsTOC;
    }

    public void setTOC(boolean isToc) {
        this.mIsTOC = isToc;
    }

    public boolean isIncludedInIssuePreview() {
        return this.mIncludeInIssuePreview;
    }

    public void setIncludedInIssuePreview(boolean includedInIssuePreview) {
        this.mIncludeInIssuePreview = includedInIssuePreview;
    }

    public boolean isSharingEnabled() {
        return this.mSharingEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.mSharingEnabled = sharingEnabled;
    }

    public boolean isOverlay() {
        return this.mOverlay;
    }

    public void setOverlay(boolean overlay) {
        this.mOverlay = overlay;
    }

    /**
     * Splits the string on underscores and reads the second segment as height "x" width; for
     * example "tab_2048x1536" gives mHeight 2048 and mWidth 1536. A null or empty string falls
     * back to 1024 high and 768 wide. With no second segment, the previous height and width are
     * kept.
     */
    public void setDevice(String device) {
        mDevice = device;
        if ( device != null && device.length() > 0 ) {
            TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter('_');
            simpleStringSplitter.setString(mDevice);

            int i = 0;
            for ( String s : simpleStringSplitter ) {
                // Only the segment at index 1 is parsed; any later segments are ignored.
                if ( i == 1 ) {
                    // The split is on a lowercase "x" only; a segment with no "x" or with
                    // non-numeric parts makes the parse below throw, and the dimensions stay
                    // unchanged.
                    String[] strings = s.split("x");
                    mHeight = Integer.valueOf(strings[0]);
                    mWidth = Integer.valueOf(strings[1]);
                }
                i++;
            }
        } else {
            mHeight = 1024;
            mWidth = 768;
        }

    }

    public String getDevice() {
        return  mDevice;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public URL getSharingURL() {
        return this.mSharingUrl;
    }

    public void setSharingURL(URL sharingUrl) {
        this.mSharingUrl = sharingUrl;
    }

    public String getCustomSharingURL() {
        return this.mCustomSharingUrl;
    }

    public void setCustomSharingURL(String customSharingUrl) {
        this.mCustomSharingUrl = customSharingUrl;
    }

    public String getVerticalCustomSharingURL() {
        return this.mVerticalCustomSharingUrl;
    }

    public void setVerticalCustomSharingURL(String verticalCustomSharingUrl) {
        this.mVerticalCustomSharingUrl = verticalCustomSharingUrl;
    }

    public boolean towerFollowsDeck() {
        return this.mTowerFollowsDeck;
    }

    public void setTowerFollowsDeck(boolean theValue) {
        this.mTowerFollowsDeck = theValue;
    }

    public boolean isDoubleTapEnabled() {
        return this.mDoubleTapEnabled;
    }

    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        this.mDoubleTapEnabled = doubleTapEnabled;
    }

    public int getOrientation() {
        return this.mOrientation;
    }

    public void setOrientation(int theValue) {
        this.mOrientation = theValue;
    }

    public int getBackgroundColor() {
        return this.mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public HashMap<String, Block> getClickReferenceHashMap() {
        return mClickReferenceHashMap;
    }

    public void setClickReferenceHashMap(HashMap<String, Block> clickReferenceHashMap) {
        this.mClickReferenceHashMap = clickReferenceHashMap;
    }

    public HashMap<String, Block> getMediaReferenceHashMap() {
        return mMediaReferenceHashMap;
    }

    public void setMediaReferenceHashMap(HashMap<String, Block> mediaReferenceHashMap) {
        this.mMediaReferenceHashMap = mediaReferenceHashMap;
    }

    public int getKnockbackColor() {
        return this.mKnockbackColor;
    }

    public void setKnockbackColor(int knockbackColor) {
        this.mKnockbackColor = knockbackColor;
    }

    public float getKnockbackAlpha() {
        return mKnockbackAlpha;
    }

    public void setKnockbackAlpha(float knockbackAlpha) {
        this.mKnockbackAlpha = knockbackAlpha;
    }

    public boolean hasKnockback() {
        return hasKnockback;
    }

    public void setHasKnockBack( boolean hasKnockBack ){
        this.hasKnockback = hasKnockBack;
    }

    public boolean isBookmarkDisabled() {
        return mBookmarkDisabled;
    }

    public void setBookmarkDisabled( boolean bookmarkDisabled ) {
        mBookmarkDisabled = bookmarkDisabled;
    }

    public Tower getTower() {
        return this.mTower;
    }

    public void setTower(Tower theValue) {
        this.mTower = theValue;
    }

    public Deck getDeck() {
        return this.mDeck;
    }

    public void setDeck(Deck deck) {
        this.mDeck = deck;
    }

    public boolean isDualLayout() {
        return mIsDualLayout;
    }

    public void setDualLayout( boolean dualLayout ) {
        mIsDualLayout = dualLayout;
    }

    public int getLayoutOrientation() {
        return mLayoutOrientation;
    }

    public void setLayoutOrientation(int layoutOrientation ) {
        mLayoutOrientation = layoutOrientation;
    }

    public Tower getAltTower() {
        return mAltTower;
    }

    public void setAltTower( Tower altTower ) {
        mAltTower = altTower;
    }

    public Deck getAltDeck() {
        return mAltDeck;
    }

    public void setAltDeck( Deck altDeck ) {
        mAltDeck = altDeck;
    }

    /**
     * Example: with dual layout on and a layout orientation of ORIENTATION_LANDSCAPE this returns
     * mAltDeck; with ORIENTATION_PORTRAIT or any other value it returns mDeck. There is no
     * fallback, so it returns null when the chosen deck is unset even if the other one exists.
     */
    public Deck getActiveDeck() {
        Deck result = null;
        if ( isDualLayout() ) {
            if ( getLayoutOrientation() == Configuration.ORIENTATION_LANDSCAPE ) {
                result = mAltDeck;
            } else {
                result = mDeck;
            }
        } else {
            result = mDeck;
        }

        return result;
    }

    /**
     * Deck items are visited before tower items, which matters to visitors that collect items in
     * order.
     */
    public void visitAllBlocks( BlockVisitor visitor ) {
        visitDeckBlocks(visitor);
        visitTowerBlocks(visitor);
    }

    public void visitDeckBlocks( BlockVisitor visitor ) {
        Deck deck = getActiveDeck();
        // No active deck means nothing is visited.
        if ( deck == null ) {
            return;
        }
        // getSlideList() and each getBlockList() and getBlockItemList() are dereferenced without
        // null checks; an empty slide list returns early with the same effect as the loop would
        // have.
        if ( deck.getSlideList().isEmpty() ) {
            return;
        }
        for ( Slide slide : deck.getSlideList()) {
            // Items are visited in slide order, then block order within a slide, then item order
            // within a block.
            for ( Block block : slide.getBlockList()) {
                List<AbstractBlockItem> blockItems = block.getBlockItemList();
                for ( AbstractBlockItem blockItem : blockItems ) {
                    visitor.visit(blockItem);
                }
            }
        }
    }

    public void visitTowerBlocks( BlockVisitor visitor ) {
        Tower tower = getActiveTower();
        // No active tower means nothing is visited; as with the deck, the block and item lists
        // must not be null.
        if ( tower == null ) {
            return;
        }
        if ( tower.getBlockList().isEmpty() ) {
            return;
        }
        for ( Block block : tower.getBlockList()) {
            List<AbstractBlockItem> blockItems = block.getBlockItemList();
            for ( AbstractBlockItem blockItem : blockItems ) {
                visitor.visit(blockItem);
            }
        }
    }

    /**
     * Uses the same rule as getActiveDeck, so the tower and deck chosen always come from the same
     * side, alternate or primary.
     */
    public Tower getActiveTower() {
        Tower result = null;
        if ( isDualLayout() ) {
            if ( getLayoutOrientation() == Configuration.ORIENTATION_LANDSCAPE ) {
                result = mAltTower;
            } else {
                result = mTower;
            }
        } else {
            result = mTower;
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle;
        boolean hasBundleClick;
        boolean hasBundleMedia;

        dest.writeString(mVerticalId);
        dest.writeString(mArticleId);
        dest.writeString(mArticlePart);

        // Each boolean takes one byte, 1 or 0, and is read back as true when greater than 0.
        dest.writeByte(mIsTOC?(byte)1:(byte)0);
        dest.writeByte(mIncludeInIssuePreview?(byte)1:(byte)0);
        dest.writeByte(mSharingEnabled?(byte)1:(byte)0);
        dest.writeByte(mTowerFollowsDeck?(byte)1:(byte)0);
        dest.writeByte(mDoubleTapEnabled?(byte)1:(byte)0);
        dest.writeByte(mIsDualLayout?(byte)1:(byte)0);
        dest.writeByte(hasKnockback?(byte)1:(byte)0);
        dest.writeByte(mOverlay?(byte)1:(byte)0);
        dest.writeByte(mBookmarkDisabled?(byte)1:(byte)0);

        // The URL is written as a Serializable and restored with a cast to URL.
        dest.writeSerializable(mSharingUrl);
        dest.writeString(mCustomSharingUrl);
        dest.writeString(mVerticalCustomSharingUrl);
        dest.writeInt(mOrientation);
        dest.writeInt(mBackgroundColor);
        dest.writeInt(mKnockbackColor);
        dest.writeFloat(mKnockbackAlpha);
        dest.writeInt(mLayoutOrientation);
        dest.writeString(mDevice);
        dest.writeString(mPluginVersion);
        dest.writeString(mMibVersion);
        // Width is written before height, and readFromParcel reads them in that same order.
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        // Nested objects are written with their own Parcelable code and read back with the Tower
        // or Deck class loader.
        dest.writeParcelable(mTower, flags);
        dest.writeParcelable(mDeck, flags);
        dest.writeParcelable(mAltTower, flags);
        dest.writeParcelable(mAltDeck, flags);

        // The map is copied into a Bundle under the same keys with Block values as Parcelables.
        // The flag byte tells the reader whether a Bundle follows. An empty map writes the flag 1
        // and an empty Bundle, and it comes back as an empty map, not as null.
        bundle = null;
        if ( mClickReferenceHashMap != null ) {
            Set<String> hashKeys = mClickReferenceHashMap.keySet();
            bundle = new Bundle(mClickReferenceHashMap.size());
            for (String key : hashKeys) {
                bundle.putParcelable(key, mClickReferenceHashMap.get(key));
            }
            hasBundleClick = true;
        } else {
            hasBundleClick = false;
        }
        dest.writeByte((byte) (hasBundleClick ? 1 : 0));
        if ( hasBundleClick ) {
            dest.writeBundle(bundle);
        }

        bundle = null;
        if ( mMediaReferenceHashMap != null ) {
            Set<String> hashKeys = mMediaReferenceHashMap.keySet();
            bundle = new Bundle(mMediaReferenceHashMap.size());
            for (String key : hashKeys) {
                bundle.putParcelable(key, mMediaReferenceHashMap.get(key));
            }
            hasBundleMedia = true;
        } else {
            hasBundleMedia = false;
        }
        dest.writeByte((byte) (hasBundleMedia ? 1 : 0));
        if ( hasBundleMedia ) {
            dest.writeBundle(bundle);
        }
    }

    /**
     * Android uses this Creator to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Vertical> CREATOR = new Parcelable.Creator<Vertical>() {
        public Vertical createFromParcel(Parcel in) {
            return new Vertical(in);
        }

        @Override
        public Vertical[] newArray(int size) {
            return new Vertical[size];
        }
    };

    /**
     * The no-argument constructor is not run here. Every field is taken from the parcel, and
     * setDevice is not called again, because the width and height are restored directly.
     */
    public Vertical(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    private void readFromParcel(Parcel in) {
        boolean hasMediaMap, hasClickMap;

        mVerticalId = in.readString();
        mArticleId = in.readString();
        mArticlePart = in.readString();

        mIsTOC = in.readByte() > 0;
        mIncludeInIssuePreview = in.readByte() > 0;
        mSharingEnabled = in.readByte() > 0;
        mTowerFollowsDeck = in.readByte() > 0;
        mDoubleTapEnabled = in.readByte() > 0;
        mIsDualLayout = in.readByte() > 0;
        hasKnockback = in.readByte() > 0;
        mOverlay = in.readByte() > 0;
        mBookmarkDisabled = in.readByte() > 0;

        mSharingUrl = (URL) in.readSerializable();
        mCustomSharingUrl = in.readString();
        mVerticalCustomSharingUrl = in.readString();
        mOrientation = in.readInt();
        mBackgroundColor = in.readInt();
        mKnockbackColor = in.readInt();
        mKnockbackAlpha = in.readFloat();
        mLayoutOrientation = in.readInt();
        mDevice = in.readString();
        mPluginVersion = in.readString();
        mMibVersion = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mTower = in.readParcelable(Tower.class.getClassLoader());
        mDeck = in.readParcelable(Deck.class.getClassLoader());
        mAltTower = in.readParcelable(Tower.class.getClassLoader());
        mAltDeck = in.readParcelable(Deck.class.getClassLoader());
        hasClickMap = in.readByte() > 0;
        if ( hasClickMap ) {
            mClickReferenceHashMap = new HashMap<String, Block>();
            // The Block class loader lets the Bundle unparcel its Block values.
            Bundle bundle = in.readBundle( Block.class.getClassLoader() );
            for ( String key : bundle.keySet() ) {
                // A new HashMap is built from the Bundle's keys, so the restored map keeps the
                // same key-to-block pairs.
                Block block = bundle.getParcelable(key);
                mClickReferenceHashMap.put(key, block);
            }
        }
        hasMediaMap = in.readByte() > 0;
        if ( hasMediaMap ) {
            mMediaReferenceHashMap = new HashMap<String, Block>();
            Bundle bundle = in.readBundle( Block.class.getClassLoader() );
            for ( String key : bundle.keySet() ) {
                Block block = bundle.getParcelable(key);
                mMediaReferenceHashMap.put(key, block);
            }
        }
    }
}
