/*
 * Holds a configuration snapshot exactly as it was passed to the constructor, with no copying or
 * checks. It has a plain geofence list and optional values for retries, beacons, last update time,
 * token, batch size, interval and an enabled flag. Readers must test each optional value for
 * emptiness before calling get. There is no equals or hashCode, so two snapshots are equal only
 * when they are the same object.
 */
package com.calravik.retail.android.internal.settings;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Observable;

import java.util.List;

public class ConfigSnapshot {
    /**
     * The only field not wrapped in an Observable, so it has no empty state of its own; it depends
     * on the caller whether an absent list arrives as null or as an empty list.
     */
    public final List<GeofenceNotification> geofences;
    public final Observable<Integer> maxRetries;
    public final Observable<List<BeaconNotification>> beacons;
    public final Observable<Long> lastUpdateTime;
    public final Observable<String> token;
    public final Observable<Integer> batchSize;
    public final Observable<Integer> intervalSeconds;
    public final Observable<Boolean> enabled;

    public ConfigSnapshot(List<GeofenceNotification> geofences,
                          Observable<Integer> maxRetries,
                          Observable<List<BeaconNotification>> beacons,
                          Observable<Long> lastUpdateTime,
                          Observable<String> token,
                          Observable<Integer> batchSize,
                          Observable<Integer> intervalSeconds,
                          Observable<Boolean> enabled) {
        this.geofences = geofences;
        this.maxRetries = maxRetries;
        this.beacons = beacons;
        this.lastUpdateTime = lastUpdateTime;
        this.token = token;
        this.batchSize = batchSize;
        this.intervalSeconds = intervalSeconds;
        this.enabled = enabled;
    }

    public final List<GeofenceNotification> getGeofences() {
        return this.geofences;
    }

    public final Observable<Integer> getMaxRetries() {
        return this.maxRetries;
    }

    public final Observable<List<BeaconNotification>> getBeacons() {
        return this.beacons;
    }

    public final Observable<Long> getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public final Observable<String> getToken() {
        return this.token;
    }

    public final Observable<Integer> getBatchSize() {
        return this.batchSize;
    }

    public final Observable<Integer> getIntervalSeconds() {
        return this.intervalSeconds;
    }

    public final Observable<Boolean> getEnabled() {
        return this.enabled;
    }
}
