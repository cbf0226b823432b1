/*
 * A Parcelable model of one slide, holding an id, a height, a background colour, an ordered list
 * of Block items and a sync slide id. Fields are public and also reachable through plain getters
 * and setters. The Parcel constructor restores the fields in the same order that writeToParcel
 * writes them, so the two methods must change together.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Slide implements Parcelable {

    public String mId;
    public int mHeight;
    public int mBackgroundColor;

    public ArrayList<Block> mBlockList;

    public String mSyncSlideId;

    /**
     * A slide built this way starts with an empty block list, while one built from a Parcel takes
     * whatever list readArrayList returns.
     */
    public Slide() {
        mBlockList = new ArrayList<>();
    }

    public Slide(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The read order (string, int, int, list, string) must match writeToParcel exactly, or every
     * later field is read from the wrong bytes.
     */
    private void readFromParcel(Parcel in) {
        mId = in.readString();
        mHeight = in.readInt();
        mBackgroundColor = in.readInt();
        // Block's class loader is passed so that the generic list reader can rebuild the Block
        // entries written by writeList.
        mBlockList = in.readArrayList(Block.class.getClassLoader());
        mSyncSlideId = in.readString();
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public ArrayList<Block> getBlockList() {
        return mBlockList;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getId() {
        return mId;
    }

    public String getSyncSlideId() {
        return mSyncSlideId;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public void setBlockList(ArrayList<Block> blockList) {
        this.mBlockList = blockList;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setSyncSlideId(String syncSlideId) {
        this.mSyncSlideId = syncSlideId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeInt(mHeight);
        out.writeInt(mBackgroundColor);
        out.writeList(mBlockList);
        out.writeString(mSyncSlideId);
    }

    /**
     * Android finds this static CREATOR field by reflection when unparceling, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Slide> CREATOR = new Parcelable.Creator() {
        public Slide createFromParcel(Parcel in) {
            return new Slide(in);
        }

        public Slide[] newArray(int size) {
            return new Slide[size];
        }
    };
}
