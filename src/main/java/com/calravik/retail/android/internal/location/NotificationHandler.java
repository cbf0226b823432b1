package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.events.Event;
import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;

import java.util.List;

public interface NotificationHandler {
    /**
     * handles a new event
     *
     * @param event           the event.
     * @param geofenceEvents  the geofence events belonging to it.
     */
    void handle(Event event, List<GeofenceEvent> geofenceEvents);

    /**
     * Reacts to notification changes.
     *
     * @param added   added notifications.
     * @param deleted deleted notifications.
     */
    void handleNotifications(List<FilterableNotification> added,
                             List<FilterableNotification> deleted);

    /**
     * Reacts to geotrigger changes.
     *
     * @param added   added geotriggers.
     * @param deleted deleted geotriggers.
     */
    void handleGeotriggers(List<Geotrigger> added, List<Geotrigger> deleted);

    /**
     * Shows a notification.
     *
     * @param notification          The notification to show.
     * @param contentIntent         The pending intent of the notification.
     */
    void showNotification(FilterableNotification notification,
                          PendingIntent contentIntent,
                          boolean shownInForeground,
                          boolean hasLocationPermission);

    /**
     * Clears the handler's state.
     */
    void reset();
}
