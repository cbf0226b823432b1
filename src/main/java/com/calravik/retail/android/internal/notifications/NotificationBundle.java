/*
 * Value object for a notification payload: a public token, optional lists of geofence and beacon
 * notifications, and optional string lists for deleted geofence and beacon notifications. equals
 * compares the token directly and the four optional lists with null-safe checks. The class does
 * not override hashCode, and toString labels the object PushEvent.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Observable;

import java.util.List;

public class NotificationBundle {
    /**
     * Each list sits in a wrapper so that it can be empty, and the wrapper reference itself may be
     * null; equals handles both cases.
     */
    public final Observable<List<GeofenceNotification>> geofenceNotifications;
    public final Observable<List<BeaconNotification>> beaconNotifications;
    public final Observable<List<String>> deletedGeofenceNotifications;
    public final Observable<List<String>> deletedBeaconNotifications;
    /**
     * equals calls String.equals on this field, so it must be non-null for comparisons to work.
     */
    public final String publicToken;

    public NotificationBundle(String publicToken,
                              Observable<List<GeofenceNotification>> geofenceNotifications,
                              Observable<List<BeaconNotification>> beaconNotifications,
                              Observable<List<String>> deletedGeofenceNotifications,
                              Observable<List<String>> deletedBeaconNotifications) {
        this.publicToken = publicToken;
        this.geofenceNotifications = geofenceNotifications;
        this.beaconNotifications = beaconNotifications;
        this.deletedGeofenceNotifications = deletedGeofenceNotifications;
        this.deletedBeaconNotifications = deletedBeaconNotifications;
    }

    public final Observable<List<GeofenceNotification>> getGeofenceNotifications() {
        return this.geofenceNotifications;
    }

    public final Observable<List<BeaconNotification>> getBeaconNotifications() {
        return this.beaconNotifications;
    }

    public final Observable<List<String>> getDeletedGeofenceNotifications() {
        return this.deletedGeofenceNotifications;
    }

    public final Observable<List<String>> getDeletedBeaconNotifications() {
        return this.deletedBeaconNotifications;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            // An exact class match means no subclass instance is equal to a NotificationBundle.
            if (obj != null && NotificationBundle.class == obj.getClass()) {
                NotificationBundle otherBundle = (NotificationBundle) obj;
                // The token is compared first. Each later pair matches when both fields are null
                // or when the first field's equals accepts the second.
                if (!this.publicToken.equals(otherBundle.publicToken)) {
                    return false;
                }
                if (this.geofenceNotifications != null) {
                    if (!this.geofenceNotifications.equals(otherBundle.geofenceNotifications)) {
                        return false;
                    }
                } else if (otherBundle.geofenceNotifications != null) {
                    return false;
                }
                if (this.beaconNotifications != null) {
                    if (!this.beaconNotifications.equals(otherBundle.beaconNotifications)) {
                        return false;
                    }
                } else if (otherBundle.beaconNotifications != null) {
                    return false;
                }
                if (this.deletedGeofenceNotifications != null) {
                    if (!this.deletedGeofenceNotifications.equals(otherBundle.deletedGeofenceNotifications)) {
                        return false;
                    }
                } else if (otherBundle.deletedGeofenceNotifications != null) {
                    return false;
                }
                if (this.deletedBeaconNotifications != null) {
                    if (!this.deletedBeaconNotifications.equals(otherBundle.deletedBeaconNotifications)) {
                        return false;
                    }
                } else if (otherBundle.deletedBeaconNotifications != null) {
                    return false;
                }
                // All five fields matched.
                return true;
            }
            return false;
        }
        return true;
    }

    public String toString() {
        // The five fields fill the placeholders in the order they are declared.
        return String.format("PushEvent(publicToken = %s, geofenceNotifications = %s, beaconNotifications = %s, deletedGeofenceNotifications = %s, deletedBeaconNotifications = %s", new Object[]{this.publicToken, this.geofenceNotifications, this.beaconNotifications, this.deletedGeofenceNotifications, this.deletedBeaconNotifications});
    }
}
