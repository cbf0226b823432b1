// Stand-in for a missing part of the bundled location SDK (com.calravik), kept in src/main/java
// because it implements or calls the SDK code here (stubs/ may not depend on it): the engine's
// trigger store. Plain stand-in: it keeps the notifications and geotriggers it is given and sends
// each location to the SDK server (EventStore, at the address ServiceContainer.getApiUrl() names)
// when a public token is set; the engine's geofence logic is not in the tree.
package com.calravik.retail.android.internal.c;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.a.b_2;
import com.calravik.retail.android.internal.a.c_2;
import com.calravik.retail.android.internal.a.d_2;
import com.calravik.retail.android.internal.a.h_2;
import com.calravik.retail.android.internal.a.i_2;
import com.calravik.retail.android.internal.a.j_2;
import com.calravik.retail.android.internal.a.y;
import com.calravik.retail.android.internal.core.EventStore;
import com.calravik.retail.android.internal.events.Event;
import com.calravik.retail.android.internal.location.LocationUpdateRegistry;
import com.calravik.retail.android.internal.location.SyncStatus;
import com.calravik.retail.android.internal.location.TriggerStore;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.Event2;
import com.calravik.retail.android.internal.model.EventContext;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.notifications.NotificationBundle;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.Observables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps notifications and geotriggers in memory and asks the server, through EventStore, for
 * geofence notifications whenever a location update or a plain update is requested. Every outcome
 * is reported through the BooleanCallback.
 */
public class e_2 implements TriggerStore {
    public final EventStore server;
    public final SyncStatus syncStatus;
    public final j_2 settings;
    public final y session;
    public final d_2 clock;
    public final Context context;
    /**
     * notifications and geotriggers are handed out by reference from their getters and emptied in
     * place by clear, so callers holding them see the change.
     */
    public final ArrayList<FilterableNotification> notifications = new ArrayList<>();
    public final ArrayList<Geotrigger> geotriggers = new ArrayList<>();
    /**
     * Replaced by each successful sync and by clear.
     */
    public List<GeofenceNotification> geofences = new ArrayList<>();

    /**
     * Only server, syncStatus, settings, session, clock and context are kept; the other arguments
     * are not stored.
     */
    public e_2(LocationUpdateRegistry taskQueue, i_2 geofenceStore, c_2 notificationStore, b_2 geofenceFetcher,
               com.calravik.retail.android.internal.d.e_2 notificationDescriptor,
               com.calravik.retail.android.internal.d.f_2 geotriggerDescriptor, h_2 analytics, y session,
               EventStore server, SyncStatus syncStatus, d_2 clock, j_2 settings, Context context) {
        this.server = server;
        this.syncStatus = syncStatus;
        this.settings = settings;
        this.session = session;
        this.clock = clock;
        this.context = context;
    }

    @Override
    public boolean process(NotificationBundle bundle) {
        // Accepts a bundle only when it is non-null and its publicToken equals the configured
        // public token.
        return bundle != null && settings.getPublicToken().getOrElse("").equals(bundle.publicToken);
    }

    @Override
    public void updateLocation(Event event, BooleanCallback callback) {
        // Example: latitude 52.5, longitude 13.4 and accuracy 12.0 give location "52.5,13.4" and
        // accuracy "12.0". The same map serves as the event's data and its context, and the event
        // is stamped with clock.getCurrentTime().
        Map<String, String> data = new HashMap<>();
        data.put("location", event.latitude + "," + event.longitude);
        data.put("accuracy", Float.toString(event.accuracy));
        sync(new Event2("location", data, new Date(clock.getCurrentTime()), new EventContext(data)), event.accuracy, callback);
    }

    @Override
    public void updateWithoutLocation(BooleanCallback callback) {
        // No event and accuracy 0, so the server call sends an empty event set.
        sync(null, 0, callback);
    }

    @Override
    public void loadGeotriggers(BooleanCallback callback) {
        // Reports success at once, without any server call.
        callback.onComplete(true);
    }

    /**
     * Without a public token there is nothing to ask the server for; the load counts as failed.
     */
    private void sync(Event2 event, float accuracy, final BooleanCallback callback) {
        Observable<String> token = settings.getPublicToken();
        // The token is read once here, and the same value is passed with the request below.
        if (token.isEmpty()) {
            callback.onComplete(false);
            return;
        }
        // A set of at most one event: the location event, or none.
        Set<Event2> events = new HashSet<>();
        if (event != null) {
            events.add(event);
        }
        // The session id and the token checked above are passed wrapped in MutableObservable,
        // together with the accuracy.
        server.storeEventsAndLoadNotifications(events, new EventContext(Collections.<String, String>emptyMap()), accuracy,
                Observables.<Long>empty(), new MutableObservable<>(session.getId()), new MutableObservable<>(Boolean.TRUE),
                Collections.<String, String>emptyMap(), new EventStore.StoreAndLoadCallback() {
                    @Override
                    public void onSuccess(Set<Event2> sent, List<GeofenceNotification> loaded, Observable<Integer> maxRetries,
                                          Observable<List<BeaconNotification>> beacons, Observable<Long> lastUpdateTime,
                                          Observable<String> newToken, Observable<Integer> batchSize,
                                          Observable<Integer> intervalSeconds, Observable<Boolean> enabled,
                                          Observable2<String> web) {
                        // A null result is stored as an empty list. The status is set before the
                        // callback, so it already reads STATUS_OK there.
                        geofences = loaded != null ? loaded : new ArrayList<GeofenceNotification>();
                        syncStatus.setStatus(SyncStatus.STATUS_OK);
                        callback.onComplete(true);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Failure leaves geofences as they were and marks the status
                        // DATA_UPDATE_FAILED before reporting false.
                        syncStatus.setStatus(SyncStatus.DATA_UPDATE_FAILED);
                        callback.onComplete(false);
                    }
                }, new MutableObservable<>(token.get()), false);
    }

    @Override
    public String getPublicToken() {
        // Returns null when no public token is set.
        return settings.getPublicToken().getOrElse(null);
    }

    @Override
    public ArrayList<FilterableNotification> getNotifications() {
        return notifications;
    }

    @Override
    public ArrayList<Geotrigger> getGeotriggers() {
        return geotriggers;
    }

    @Override
    public void clear() {
        // The two lists are emptied in place, and geofences is replaced by a new empty list.
        notifications.clear();
        geotriggers.clear();
        geofences = new ArrayList<>();
    }

    @Override
    public void flush() {
    }
}
