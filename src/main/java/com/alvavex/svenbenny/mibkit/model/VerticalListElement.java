/*
 * Holds four strings (link, name, id, overlay) that can be sent through Parcels and compared by
 * value. The three-argument constructor leaves the overlay null. equals and hashCode both cover
 * all four fields and accept nulls, so equal instances produce equal hashes and work as set or map
 * keys.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

//Vertical elements will go in this class
public class VerticalListElement implements Parcelable {

    public VerticalListElement(String link, String name, String id){
        mLink = link;
        mName = name;
        mId = id;
    }

    public VerticalListElement(String link, String name, String id, String overlay){
        mLink = link;
        mName = name;
        mId = id;
        mOverlay = overlay;
    }

    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public String getOverlay() {
        return mOverlay;
    }

    public String mLink;

    public String mName;

    public String mId;

    public String mOverlay;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mLink);
        parcel.writeString(mName);
        parcel.writeString(mId);
        parcel.writeString(mOverlay);
    }

    public static final Creator<VerticalListElement> CREATOR = new Creator() {
        public VerticalListElement createFromParcel(Parcel in) {
            return new VerticalListElement(in);
        }

        @Override
        public VerticalListElement[] newArray(int size) {
            return new VerticalListElement[size];
        }
    };

    public VerticalListElement(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel parcel) {
        mLink = parcel.readString();
        mName = parcel.readString();
        mId = parcel.readString();
        mOverlay = parcel.readString();
    }

    /**
     * Only instances of exactly this class can be equal; a subclass instance is never equal to
     * this one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || VerticalListElement.class != o.getClass()) return false;

        VerticalListElement that = (VerticalListElement) o;

        // Two null fields count as equal; a null field against a non-null one makes the objects
        // unequal.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mLink != null ? !mLink.equals(that.mLink) : that.mLink != null) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mOverlay != null ? !mOverlay.equals(that.mOverlay) : that.mOverlay != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four field hashes with a multiplier of 31, and a null field contributes 0;
        // for example, an instance with all four fields null hashes to 0.
        int result = mLink != null ? mLink.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mOverlay != null ? mOverlay.hashCode() : 0);
        return result;
    }
}
