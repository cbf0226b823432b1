/*
 * Gson-mapped metadata for an app: date, grid info, start page, user and application name.
 * Equality compares all five fields, and only the application name is treated as possibly null.
 * hashCode combines the same five fields in the same order, so equal instances share a hash.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AppInfo {

    @SuppressWarnings("unused")
    @SerializedName(value = "date")
    public Date mDate;

    @SuppressWarnings("unused")
    @SerializedName(value = "gridInfo")
    public GridInfo mGridInfo;

    @SuppressWarnings("unused")
    @SerializedName(value = "startPage")
    public String mStartPage;

    @SuppressWarnings("unused")
    @SerializedName(value = "user")
    public String mUser;

    @SuppressWarnings("unused")
    @SerializedName(value = "appName")
    public String mApplicationName;

    @SuppressWarnings("unused")
    public Date getDate() {
        return mDate;
    }

    public GridInfo getGridInfo() {
        return mGridInfo;
    }

    public String getStartPage() {
        return mStartPage;
    }

    @SuppressWarnings("unused")
    public String getUser() {
        return mUser;
    }

    @SuppressWarnings("unused")
    public String getApplicationName() {
        return mApplicationName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppInfo appInfo = (AppInfo) o;

        // Date, grid info, start page and user must be non-null on this object, or the call throws
        // NullPointerException. If the other object holds null in one of them, the result is
        // simply false.
        if (!getDate().equals(appInfo.getDate())) return false;
        if (!getGridInfo().equals(appInfo.getGridInfo())) return false;
        if (!getStartPage().equals(appInfo.getStartPage())) return false;
        if (!getUser().equals(appInfo.getUser())) return false;
        // Null-safe: two null application names count as equal, and a null on only one side does
        // not.
        return getApplicationName() != null ? getApplicationName().equals(
                appInfo.getApplicationName()) : appInfo.getApplicationName() == null;

    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 31 and adds the next field's hash; a null
        // application name contributes 0.
        int result = getDate().hashCode();
        result = 31 * result + getGridInfo().hashCode();
        result = 31 * result + getStartPage().hashCode();
        result = 31 * result + getUser().hashCode();
        result = 31 * result + (getApplicationName() != null ? getApplicationName().hashCode() : 0);
        return result;
    }
}
