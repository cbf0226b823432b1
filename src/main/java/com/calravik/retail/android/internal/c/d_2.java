// Stand-in for a missing part of the bundled location SDK (com.calravik), kept in src/main/java
// because it implements or calls the SDK code here (stubs/ may not depend on it): the engine's
// notification handler (geofence events to notifications). Plain stand-in: it logs what it is
// given and shows nothing, since the engine's notification rules are not in the tree.
package com.calravik.retail.android.internal.c;

import android.app.PendingIntent;
import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.a.c_2;
import com.calravik.retail.android.internal.a.f_2;
import com.calravik.retail.android.internal.a.h_2;
import com.calravik.retail.android.internal.a.i_2;
import com.calravik.retail.android.internal.a.j_2;
import com.calravik.retail.android.internal.a.o;
import com.calravik.retail.android.internal.a.p;
import com.calravik.retail.android.internal.a.q;
import com.calravik.retail.android.internal.a.s;
import com.calravik.retail.android.internal.a.v;
import com.calravik.retail.android.internal.a.y;
import com.calravik.retail.android.internal.a.f.a_2;
import com.calravik.retail.android.internal.a.f.b_2;
import com.calravik.retail.android.internal.d.e_2;
import com.calravik.retail.android.internal.events.Event;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;
import com.calravik.retail.android.internal.util.Logger2;

import java.util.List;

/**
 * Answers the NotificationHandler calls by logging only: geofence event counts and notifications
 * to show go to the log, and no notification is posted.
 */
public class d_2 implements NotificationHandler {
    /**
     * The three fields are public and final, set once by the constructor.
     */
    public final Context context;
    public final j_2 settings;
    public final o display;

    /**
     * Of the many arguments, only display, settings and context are kept; the rest are accepted
     * and not stored.
     */
    public d_2(y power, i_2 geofences, c_2 notifications, p systemSettings, q openedStore, v sentStore,
               b_2 resourceProvider, a_2 resourceMonitor, o display, com.calravik.retail.android.internal.a.d_2 clock, j_2 settings,
               h_2 analytics, s connectivity, f_2 visitLog, e_2 notificationDescriptor,
               com.calravik.retail.android.internal.d.f_2 geotriggerDescriptor, Context context) {
        this.display = display;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void handle(Event event, List<GeofenceEvent> geofenceEvents) {
        // Logs how many geofence events arrived, counting a null list as 0.
        Logger2.log(context, "Plot/NotificationHandler", "%d geofence events", geofenceEvents == null ? 0 : geofenceEvents.size());
    }

    @Override
    public void handleNotifications(List<FilterableNotification> added, List<FilterableNotification> deleted) {
    }

    @Override
    public void handleGeotriggers(List<Geotrigger> added, List<Geotrigger> deleted) {
    }

    @Override
    public void showNotification(FilterableNotification notification, PendingIntent contentIntent,
                                 boolean shownInForeground, boolean hasLocationPermission) {
        // The notification is logged through its %s formatting; contentIntent is never sent and
        // the two flags are not read.
        Logger2.log(context, "Plot/NotificationHandler", "Not shown: %s", notification);
    }

    @Override
    public void reset() {
    }
}
