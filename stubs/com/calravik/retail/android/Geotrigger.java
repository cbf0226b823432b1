// Stand-in for a missing part of the bundled location SDK (com.calravik): a geotrigger that the app may handle.
package com.calravik.retail.android;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Geotrigger implements Parcelable {
    /** Descriptor the SDK engine uses to store geotriggers of this type. */
    public static final com.calravik.retail.android.internal.d.f_2 a = new com.calravik.retail.android.internal.d.f_2("geotrigger");

    private String id;
    private String name;
    private String data;
    private Bundle extras = new Bundle();

    public Geotrigger() {
    }

    public Geotrigger(String id, String name, String data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }

    protected Geotrigger(Parcel in) {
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

    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    @Override
    public String toString() {
        return "Geotrigger{id='" + id + "', name='" + name + "'}";
    }
}
