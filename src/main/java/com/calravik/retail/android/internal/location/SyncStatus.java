/*
 * Mutable holder for a single status string, set to STATUS_OK at the start and replaced through
 * setStatus.
 */
package com.calravik.retail.android.internal.location;

public class SyncStatus {
    public static String STATUS_OK = "OK";
    public static String LOCATION_UPDATE_FAILED = "LOCATION_UPDATE_FAILED";
    public static String DATA_UPDATE_FAILED = "DATA_UPDATE_FAILED";

    public String status = STATUS_OK;

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }
}
