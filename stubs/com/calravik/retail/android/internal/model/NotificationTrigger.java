// Stand-in for a missing part of the bundled location SDK (com.calravik): one trigger of a geofence notification.
package com.calravik.retail.android.internal.model;

public class NotificationTrigger {
    public final String id;
    public final double delaySeconds;

    public NotificationTrigger(String id, double delaySeconds) {
        this.id = id;
        this.delaySeconds = delaySeconds;
    }

    public String getId() {
        return id;
    }

    public double getDelaySeconds() {
        return delaySeconds;
    }
}
