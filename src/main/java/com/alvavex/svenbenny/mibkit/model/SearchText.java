/*
 * Holds one search hit as four strings (id, name, matched text and page) and passes it between
 * components through a Parcel.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchText implements Parcelable {
    public String mSearchedText, mId, mName, mSearchedPage;

    public SearchText(String id, String name, String searchedText, String searchedPage)
    {
        mId = id;
        mName = name;
        mSearchedText = searchedText;
        mSearchedPage = searchedPage;
    }

    /**
     * Reads id, name, text and page, the same order that writeToParcel writes and the other
     * constructor takes, so the three must change together.
     */
    public SearchText(Parcel parcel)
    {
        mId = parcel.readString();
        mName = parcel.readString();
        mSearchedText = parcel.readString();
        mSearchedPage = parcel.readString();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSearchedPage() {
        return mSearchedPage;
    }

    public String getSearchedText() {
        return mSearchedText;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mSearchedText);
        dest.writeString(mSearchedPage);
    }

    /**
     * Android rebuilds parcelled SearchText objects through this static CREATOR.
     */
    public static final Parcelable.Creator<SearchText> CREATOR = new Parcelable.Creator<SearchText>()
    {
        public SearchText createFromParcel(Parcel in)
        {
            return new SearchText(in);
        }

        public SearchText[] newArray(int size)
        {
            return new SearchText[size];
        }
    };
}
