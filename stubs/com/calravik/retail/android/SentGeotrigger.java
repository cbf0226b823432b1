// Stand-in for a missing part of the bundled location SDK (com.calravik): a geotrigger that was sent.
package com.calravik.retail.android;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SentGeotrigger implements Parcelable {

    private String id;
    private String name;
    private String data;
    private Bundle extras = new Bundle();

    public SentGeotrigger() {
    }

    public SentGeotrigger(String id, String name, String data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }

    protected SentGeotrigger(Parcel in) {
        id = in.readString();
        name = in.readString();
        data = in.readString();
        extras = in.readBundle(getClass().getClassLoader());
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public Bundle getExtras() { return extras; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(data);
        dest.writeBundle(extras);
    }

    public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>() {
        @Override
        public SentGeotrigger createFromParcel(Parcel in) {
            return new SentGeotrigger(in);
        }

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };

    @Override
    public String toString() {
        return "SentGeotrigger{id='" + id + "', name='" + name + "'}";
    }
}
