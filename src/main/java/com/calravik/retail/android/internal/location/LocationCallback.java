/*
 * Carries the LocationService and the Scheduler for one request cycle into a LocationUpdate;
 * requestLocationFor builds a new one per cycle, and both fields are final.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Scheduler;

import app.plot.setup.internal.service.LocationUpdate;

public class LocationCallback implements LocationUpdate.Host {
    public final LocationService locationService;
    public final Scheduler scheduler;

    public LocationCallback(LocationService locationService, Scheduler scheduler) {
        this.locationService = locationService;
        this.scheduler = scheduler;
    }
}
