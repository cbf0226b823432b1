/*
 * Runs one location cycle. requestLocationFor builds a LocationUpdate and starts two asynchronous
 * jobs, a location request and a geofence fetch; each writes its result into that object under its
 * guard and calls fire. The finishing side calls back through the static dispatch methods. These
 * report the location to analytics and the trigger store, pass geofence events to the notification
 * handler and schedule the next request with an alarm. The requesting flag blocks a second
 * non-immediate cycle until scheduling clears it.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AnalyticsTracker;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.GeofenceFetcher;
import com.calravik.retail.android.internal.platform.LocationProvider;
import com.calravik.retail.android.internal.platform.MovementTracker;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.platform.Preferences;
import com.calravik.retail.android.internal.platform.SessionInfo;
import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.ResourceLookup;
import com.calravik.retail.android.internal.util.Scheduler;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.plot.setup.internal.service.LocationUpdate;

public final class LocationService implements LocationUpdater {
    public final GeofenceFetcher geofenceFetcher;
    public final AnalyticsTracker analyticsTracker;
    public final AlarmScheduler alarmScheduler;
    public final Context context;
    public final NotificationHandler geofenceMonitor;
    public final LocationSource intervalPolicy;
    public final LocationProvider locationProvider;
    public final MovementTracker locationStore;
    public final PendingIntentFactory pendingIntentFactory;
    /**
     * Unsynchronized; set by requestLocationFor and cleared only in scheduleNextLocationRequest,
     * which both requestLocation and handleLocationResult reach.
     */
    public boolean requesting;
    public final SyncStatus syncStatus;
    public final SessionInfo sessionInfo;
    public final Preferences settingsStore;
    public final Clock timeSource;
    public final LocationUpdateRegistry taskQueue;
    public final TriggerStore updateRegistry;

    public LocationService(LocationProvider locationProvider,
                           GeofenceFetcher geofenceFetcher,
                           AnalyticsTracker analyticsTracker,
                           SessionInfo sessionInfo,
                           Clock timeSource,
                           AlarmScheduler alarmScheduler,
                           PendingIntentFactory pendingIntentFactory,
                           MovementTracker locationStore,
                           Preferences settingsStore,
                           LocationSource intervalPolicy,
                           TriggerStore updateRegistry,
                           NotificationHandler geofenceMonitor,
                           LocationUpdateRegistry taskQueue,
                           SyncStatus syncStatus,
                           Context context) {
        this.locationProvider = locationProvider;
        this.geofenceFetcher = geofenceFetcher;
        this.analyticsTracker = analyticsTracker;
        this.sessionInfo = sessionInfo;
        this.timeSource = timeSource;
        this.alarmScheduler = alarmScheduler;
        this.pendingIntentFactory = pendingIntentFactory;
        this.locationStore = locationStore;
        this.settingsStore = settingsStore;
        this.intervalPolicy = intervalPolicy;
        this.updateRegistry = updateRegistry;
        this.geofenceMonitor = geofenceMonitor;
        this.taskQueue = taskQueue;
        this.syncStatus = syncStatus;
        this.requesting = false;
        this.context = context;
    }

    /**
     * Without a public token an empty event list is delivered at once so the join in
     * LocationUpdate still completes.
     */
    private void fetchGeofences(LocationUpdate callback) {
        Observable<String> publicToken = settingsStore.getPublicToken();
        if (publicToken.isEmpty()) {
            List<GeofenceEvent> noEvents = Collections.emptyList();
            synchronized (callback.guard) {
                callback.geofenceEvents = noEvents;
                callback.fire();
            }
            return;
        }
        // The fetched events are written under the same guard that subscribeLocation uses, so the
        // two writers and fire do not interleave.
        geofenceFetcher.fetch(publicToken.get(), new GeofenceFetcher.Callback() {
            @Override
            public final void onResult(List<GeofenceEvent> result) {
                synchronized (callback.guard) {
                    callback.geofenceEvents = result;
                    callback.fire();
                }
            }
        });
    }

    private void onLocationFailed(final Scheduler scheduler) {
        Logger2.log(context, "Plot/BasicLocationService", "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");
        HashMap<String, String> payload = new HashMap<>(1);
        // Failures reuse the location_acquired event name and differ from successes only by the
        // empty location value and the missing accuracy.
        payload.put("location", "");
        analyticsTracker.track(sessionInfo.getId(), "location_acquired", timeSource.getCurrentTime(), payload);
        updateRegistry.updateWithoutLocation(new TriggerStore.BooleanCallback() {
            @Override
            public final void onComplete(boolean success) {
                // Completes whether or not the update succeeded.
                scheduler.complete();
            }
        });
    }

    private void onLocationReceived(final Scheduler scheduler, final Location location, final List<GeofenceEvent> result) {
        Logger2.log(context, "Plot/BasicLocationService", "Got location: %f,%f", location.getLatitude(), location.getLongitude());
        locationStore.setLocation(location);
        HashMap<String, String> payload = new HashMap<>(2);
        payload.put("location", location.getLatitude() + "," + location.getLongitude());
        payload.put("accuracy", location.getAccuracy() + "");
        analyticsTracker.track(sessionInfo.getId(), "location_acquired", timeSource.getCurrentTime(), payload);
        // The same event instance goes to the trigger store and then to the notification handler.
        final Event event = new Event(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        updateRegistry.updateLocation(event, new TriggerStore.BooleanCallback() {
            @Override
            public final void onComplete(boolean success) {
                // Only a successful update marks sync status OK; a failed one leaves the status
                // unchanged, yet geofence events are still handled and the scheduler still
                // completes.
                if (success) {
                    syncStatus.setStatus(SyncStatus.STATUS_OK);
                }
                geofenceMonitor.handle(event, result);
                scheduler.complete();
            }
        });
    }

    private void handleLocationResult(Observable<Location> result) {
        Calendar now = timeSource.getCalendar();
        // The time is recorded even when the result is empty; for an empty result the policy's
        // location-based estimate stays at its 600 s maximum.
        settingsStore.setLastLocationTime(now.getTimeInMillis());
        double intervalSeconds = intervalPolicy.getNextIntervalSeconds(result);
        scheduleNextLocationRequest(intervalSeconds);
    }

    private void scheduleNextLocationRequest(double intervalSeconds) {
        // Rounds to whole seconds for the alarm; e.g. 59.6 s becomes 60.
        long intervalSecondsRounded = Math.round(intervalSeconds);
        Logger2.log(context, "Plot/BasicLocationService", "Next location will be requested in %d seconds.", intervalSecondsRounded);
        String intentAction = ResourceLookup.resolve(context, "plot.internal.location_request");
        Intent intent = new Intent(intentAction, null, context, PlotBackgroundService.class);
        PendingIntent pendingIntent = pendingIntentFactory.create(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first and reusing request code 0 with FLAG_UPDATE_CURRENT makes the new alarm
        // replace any earlier one for this intent.
        alarmScheduler.cancel(pendingIntent);
        alarmScheduler.schedule(intervalSecondsRounded, pendingIntent);
        // Clearing here ends the cycle, so the next requestLocationFor can start a new one.
        requesting = false;
    }

    private void subscribeLocation(final LocationUpdate callback) {
        locationProvider.requestLocation(new LocationProvider.Callback() {
            @Override
            public final void onLocation(Observable<Location> result) {
                synchronized (callback.guard) {
                    callback.location = result;
                    callback.fire();
                }
            }
        });
    }

    /*
     * Entry points for LocationUpdate and LocationDelivery, which finish a cycle.
     */
    public static LocationUpdateRegistry getTaskQueue(LocationService service) {
        return service.taskQueue;
    }

    public static SyncStatus getSyncStatus(LocationService service) {
        return service.syncStatus;
    }

    public static void dispatchLocationReceived(LocationService service, Scheduler scheduler, Location location, List<GeofenceEvent> result) {
        service.onLocationReceived(scheduler, location, result);
    }

    public static void dispatchLocationFailed(LocationService service, Scheduler scheduler) {
        service.onLocationFailed(scheduler);
    }

    public static void dispatchLocationResult(LocationService service, Observable2<Location> result) {
        // LocationUpdate holds the provider's Observable under its Observable2 type.
        service.handleLocationResult((Observable<Location>) result);
    }

    @Override
    public final void requestLocation() {
        // Schedules an alarm at the minimum interval (30 s for a LocationIntervalPolicy) and
        // leaves the location request itself to that alarm.
        scheduleNextLocationRequest(intervalPolicy.getMinIntervalSeconds());
    }

    @Override
    public final void requestLocationFor(Scheduler scheduler, boolean immediate) {
        // An immediate call starts a new cycle even while one is running, so two LocationUpdate
        // objects can be in flight at once.
        if (requesting && !immediate) {
            return;
        }
        requesting = true;
        LocationUpdate callback = new LocationUpdate(new LocationCallback(this, scheduler));
        // Both jobs start together and may finish in either order; the LocationUpdate joins their
        // results.
        subscribeLocation(callback);
        fetchGeofences(callback);
    }
}
