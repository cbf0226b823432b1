/*
 * Drives single location cycles of a ServiceContainer under Robolectric and checks what each cycle
 * leaves behind: the sync status, the next alarm for the location-request action, and what reached
 * the notification handler. container() swaps in a handler that records every handle call. Tests
 * may replace more container fields before cycle starts the run through getCore. cycle blocks on a
 * latch while pumping the main looper, so the asserts run only after the completion callback.
 */
package app.plot.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.events.Event;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.location.SyncStatus;
import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One location cycle of the SDK's LocationService as ServiceContainer wires it: the status it
 * leaves, the next location request it schedules, and the fix and geofence events it hands to the
 * notification handler (here one that records them).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationCycleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * fixes and handedOn grow together, one entry per handle call, so index i of each comes from
     * the same call.
     */
    private final List<Event> fixes = new ArrayList<>();
    private final List<List<GeofenceEvent>> handedOn = new ArrayList<>();

    private ServiceContainer container() {
        ServiceContainer container = new ServiceContainer(app, true, (byte) 0);
        // Assigned before cycle first asks for the core; only handle records anything, and the
        // other callbacks do nothing.
        container.notificationHandler = new NotificationHandler() {
            @Override
            public void handle(Event event, List<GeofenceEvent> geofenceEvents) {
                fixes.add(event);
                handedOn.add(geofenceEvents);
            }

            @Override
            public void handleNotifications(List<FilterableNotification> added, List<FilterableNotification> deleted) {
            }

            @Override
            public void handleGeotriggers(List<Geotrigger> added, List<Geotrigger> deleted) {
            }

            @Override
            public void showNotification(FilterableNotification notification, PendingIntent contentIntent, boolean shownInForeground, boolean hasLocationPermission) {
            }

            @Override
            public void reset() {
            }
        };
        return container;
    }

    /** Runs one cycle and waits until it completes its scheduler. */
    private void cycle(ServiceContainer container) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        container.getCore().requestLocationFor(done::countDown, true);
        // Robolectric runs main-thread posts only when the looper is idled, so each round pumps it
        // and then waits up to 100 ms; 150 rounds cap the wait near 15 seconds before the assert
        // reports a stuck cycle.
        for (int i = 0; i < 150 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("the cycle completes", 0, done.getCount());
    }

    /** The next location request is an alarm for the SDK's service, at most ten minutes ahead. */
    private void assertNextRequestIn(long seconds, long before) {
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(app.getPackageName() + ".plot.internal.location_request", shadowOf(next.operation).getSavedIntent().getAction());
        // before is wall-clock time taken ahead of the cycle, so the window allows up to 15 s of
        // cycle time: for 600 seconds the delay must lie in [600000, 615000) ms.
        long delay = next.triggerAtTime - before;
        assertTrue("next request in " + delay + " ms", delay >= seconds * 1000 && delay < seconds * 1000 + 15000);
    }

    @Test
    public void withoutAFixTheCycleRecordsTheFailureAndAsksAgainInTenMinutes() throws Exception {
        ServiceContainer container = container();
        long before = System.currentTimeMillis();
        cycle(container);
        // No permission was granted and no last location exists, so the cycle ends with
        // LOCATION_UPDATE_FAILED and the handler is never called.
        assertEquals(SyncStatus.LOCATION_UPDATE_FAILED, container.syncStatus.getStatus());
        assertTrue(fixes.isEmpty());
        assertNextRequestIn(600, before);
    }

    @Test
    public void aFixIsHandedOnWithTheGeofenceEventsFetchedForThePublicToken() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.33);
        location.setLongitude(18.07);
        location.setAccuracy(25);
        location.setTime(System.currentTimeMillis());
        // The shadow location manager returns this GPS fix as the last known location, stamped
        // with the current time and 25 m accuracy.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ServiceContainer container = container();
        // The project's public token, and the geofence events the engine's fetcher has for it.
        container.preferences = new com.calravik.retail.android.internal.a.e.h_2(null, container.settingsStore, app, "_plotSettings") {
            @Override
            public Observable<String> getPublicToken() {
                return new MutableObservable<>("pub-1");
            }
        };
        GeofenceEvent entered = new GeofenceEvent("store-1", "enter");
        // The fetcher answers the enter event only for pub-1 and an empty list otherwise, so the
        // handedOn check below proves the token from preferences reached it.
        container.geofenceFetcher = (token, callback) ->
                callback.onResult(token.equals("pub-1") ? Collections.singletonList(entered) : Collections.<GeofenceEvent>emptyList());

        long before = System.currentTimeMillis();
        cycle(container);
        assertEquals(1, fixes.size());
        assertEquals(59.33, fixes.get(0).latitude, 1e-9);
        assertEquals(18.07, fixes.get(0).longitude, 1e-9);
        assertEquals(Collections.singletonList(entered), handedOn.get(0));
        // The fix goes on to the SDK server, which doesn't answer here.
        assertEquals(SyncStatus.DATA_UPDATE_FAILED, container.syncStatus.getStatus());
        // Even with a fix and a failed upload, the next request lands in the same ten-minute
        // window as the failure case.
        assertNextRequestIn(600, before);
    }
}
