/*
 * Holds an ordered list of slides and carries it through an Android Parcel as a single list.
 * writeToParcel writes the list with writeList, and readFromParcel reads it back with Slide's
 * class loader, so each element must be a type Parcel can write.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Deck implements Parcelable {
    public ArrayList<Slide> mSlideList;

    public Deck() {
        mSlideList = new ArrayList<Slide>();
    }

    public Deck(final Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<Deck> CREATOR = new Creator<Deck>() {
        @Override
        public Deck createFromParcel(final Parcel in) {
            return new Deck(in);
        }

        @Override
        public Deck[] newArray(final int size) {
            return new Deck[size];
        }
    };

    private void readFromParcel(final Parcel in) {
        // A null list written by writeList reads back as null here.
        this.mSlideList = in.readArrayList(Slide.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeList(this.mSlideList);
    }

    public ArrayList<Slide> getSlideList() {
        return mSlideList;
    }

    /**
     * Keeps the caller's list reference itself; null is accepted.
     */
    public void setSlideList(final ArrayList<Slide> mSlideList) {
        this.mSlideList = mSlideList;
    }
}
