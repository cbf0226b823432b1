// Stand-in for a missing part of the bundled location SDK (com.calravik): the SDK server: stores events and loads notifications.
package com.calravik.retail.android.internal.core;

import java.util.List;
import java.util.Map;
import java.util.Set;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.Event2;
import com.calravik.retail.android.internal.model.EventContext;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observable2;

public interface EventStore {
    void storeEventsAndLoadNotifications(Set<Event2> events, EventContext context, float minAccuracy,
                                         Observable2<Long> lastSyncTime, Observable2<String> sessionId,
                                         Observable2<Boolean> inBackground, Map<String, String> extraHeaders,
                                         StoreAndLoadCallback callback, Observable2<String> web,
                                         boolean hasUserAgreedToLocationServices);

    void storeEvents(Set<Event2> events, Observable2<String> sessionId, Observable2<Boolean> inBackground,
                     Map<String, String> extraHeaders, StoreCallback callback, Observable2<String> web);

    interface StoreAndLoadCallback {
        void onSuccess(Set<Event2> events, List<GeofenceNotification> geofences, Observable<Integer> maxRetries,
                       Observable<List<BeaconNotification>> beacons, Observable<Long> lastUpdateTime,
                       Observable<String> token, Observable<Integer> batchSize, Observable<Integer> intervalSeconds,
                       Observable<Boolean> enabled, Observable2<String> web);

        void onFailure(Exception e);
    }

    interface StoreCallback {
        void onSuccess(Set<Event2> events);

        void onFailure(Exception e);
    }
}
