// Stand-in for a missing part of the bundled location SDK (com.calravik): a notification bound to a geofence.
package com.calravik.retail.android.internal.model;

import java.util.List;

public class GeofenceNotification {
    public final String id;
    public final List<NotificationTrigger> triggers;

    public GeofenceNotification(String id, List<NotificationTrigger> triggers) {
        this.id = id;
        this.triggers = triggers;
    }

    public List<NotificationTrigger> getTriggers() {
        return triggers;
    }
}
