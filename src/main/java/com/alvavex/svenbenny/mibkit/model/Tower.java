/*
 * A Parcelable holder for one ordered list of Block items. Its parcel form is only that list,
 * written with writeList and read back using Block's class loader.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Tower implements Parcelable {

    public ArrayList<Block> mBlockList;

    /**
     * A tower built this way starts with an empty list, while one built from a Parcel takes
     * whatever list readArrayList returns.
     */
    public Tower() {
        mBlockList = new ArrayList<>();
    }

    public Tower(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mBlockList = in.readArrayList(Block.class.getClassLoader());
    }

    public ArrayList<Block> getBlockList() {
        return mBlockList;
    }

    public void setBlockList(ArrayList<Block> blockList) {
        this.mBlockList = blockList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(mBlockList);
    }

    public static final Parcelable.Creator<Tower> CREATOR = new Parcelable.Creator() {
        public Tower createFromParcel(Parcel in) {
            return new Tower(in);
        }

        public Tower[] newArray(int size) {
            return new Tower[size];
        }
    };
}
