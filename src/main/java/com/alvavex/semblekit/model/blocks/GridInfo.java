/*
 * Gson-mapped identifiers and upload bookkeeping for a grid: user, account, app and grid ids, an
 * editor string, and three int counters. equals and hashCode use only the grid id, the editor and
 * the three counters, not the user, account or app ids. The counters are read through private
 * getters, which in this class are used only by these two methods.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;

public class GridInfo {

    @SuppressWarnings("unused")
    @SerializedName(value = "userID")
    public String mUserID;

    @SuppressWarnings("unused")
    @SerializedName(value = "accountID")
    public String mAccountID;

    @SuppressWarnings("unused")
    @SerializedName(value = "appID")
    public String mAppID;

    @SerializedName(value = "gridID")
    public String mGridID;

    @SerializedName(value = "editor")
    public String mEditor;

    @SerializedName(value = "lastUploadedPage")
    public int mLastUploadedPage;

    @SuppressWarnings("unused")
    @SerializedName(value = "lastUploadedRevision")
    public int mLastUploadedRevision;

    @SerializedName(value = "nextPageRevisionIdentity")
    public int mNextPageRevisionIdentity;

    public String getUserID() {
        return mUserID;
    }

    public String getAccountID() {
        return mAccountID;
    }

    public String getAppID() {
        return mAppID;
    }

    public String getGridID() {
        return mGridID;
    }

    public String getEditor() {
        return mEditor;
    }

    @SuppressWarnings ("unused")
    private int getLastUploadedPage() {
        return mLastUploadedPage;
    }

    @SuppressWarnings ("unused")
    private int getLastUploadedRevision() {
        return mLastUploadedRevision;
    }

    @SuppressWarnings ("unused")
    private int getNextPageRevisionIdentity() {
        return mNextPageRevisionIdentity;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GridInfo gridInfo = (GridInfo) o;

        // The int counters are checked first. Grid id and editor are then compared null-safely, so
        // two nulls count as equal and a single null does not.
        if (getLastUploadedRevision() != gridInfo.getLastUploadedRevision()) return false;
        if (getNextPageRevisionIdentity() != gridInfo.getNextPageRevisionIdentity()) return false;
        if (getLastUploadedPage() != gridInfo.getLastUploadedPage()) return false;
        if (getGridID() != null ? !getGridID().equals(gridInfo.getGridID()) : gridInfo.getGridID
                () != null)
            return false;
        return getEditor() != null ? getEditor().equals(gridInfo.getEditor()) : gridInfo.getEditor
                () == null;

    }

    @Override
    public int hashCode() {
        // The fields are visited in a different order from equals but are the same five, so equal
        // objects still hash equally. Example: with all counters 0 and both strings null, every
        // step adds 0 and the hash is 0.
        int result = getLastUploadedRevision();
        result = 31 * result + getNextPageRevisionIdentity();
        result = 31 * result + (getGridID() != null ? getGridID().hashCode() : 0);
        result = 31 * result + (getEditor() != null ? getEditor().hashCode() : 0);
        result = 31 * result + getLastUploadedPage();
        return result;
    }
}
