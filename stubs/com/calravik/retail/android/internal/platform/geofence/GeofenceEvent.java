// Stand-in for a missing part of the bundled location SDK (com.calravik): a geofence entered or left.
package com.calravik.retail.android.internal.platform.geofence;

public class GeofenceEvent {
    public final String geofenceId;
    public final String type;

    public GeofenceEvent(String geofenceId, String type) {
        this.geofenceId = geofenceId;
        this.type = type;
    }
}
