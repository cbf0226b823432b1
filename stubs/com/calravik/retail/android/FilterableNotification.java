// Stand-in for a missing part of the bundled location SDK (com.calravik): a notification that the app may filter before it is shown.
package com.calravik.retail.android;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FilterableNotification implements Parcelable {
    /** Descriptor the SDK engine uses to store notifications of this type. */
    public static final com.calravik.retail.android.internal.d.e_2 a = new com.calravik.retail.android.internal.d.e_2("notification");

    private String id;
    private String name;
    private String data;
    private Bundle extras = new Bundle();

    public FilterableNotification() {
    }

    public FilterableNotification(String id, String name, String data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }

    protected FilterableNotification(Parcel in) {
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

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    @Override
    public String toString() {
        return "FilterableNotification{id='" + id + "', name='" + name + "'}";
    }
}
