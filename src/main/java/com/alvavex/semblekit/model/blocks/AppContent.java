/*
 * Gson-mapped top-level content of an app: app info, a map from keys to PageInfo entries, and an
 * email string. Equality and hashing use only the app info and the grid, and ignore email.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AppContent {

    @SuppressWarnings("unused")
    @SerializedName(value = "appInfo")
    public AppInfo mAppInfo;

    @SuppressWarnings("unused")
    @SerializedName(value = "grid")
    public Map<String, PageInfo> mGrid;

    @SuppressWarnings("unused")
    @SerializedName(value = "email")
    public String email;

    @SuppressWarnings("unused")
    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    @SuppressWarnings("unused")
    public Map<String, PageInfo> getGrid() {
        return mGrid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppContent that = (AppContent) o;

        // Requires mAppInfo and mGrid to be non-null on this object; a null one throws
        // NullPointerException. A null on the other object simply compares unequal.
        return getAppInfo().equals(that.getAppInfo()) && getGrid().equals(that.getGrid());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the usual 31 multiplier, so equal objects
        // hash equally.
        int result = getAppInfo().hashCode();
        result = 31 * result + getGrid().hashCode();
        return result;
    }
}
