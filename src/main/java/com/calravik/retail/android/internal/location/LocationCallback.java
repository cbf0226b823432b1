package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Scheduler;

import shared.lib.common.async.internal.join.ResultCollector;

/**
 * Callback for ResultCollector that carries the service and scheduler for one location cycle.
 */
public class LocationCallback implements ResultCollector.Callback {
    public final LocationService locationService;
    public final Scheduler scheduler;

    public LocationCallback(LocationService locationService, Scheduler scheduler) {
        this.locationService = locationService;
        this.scheduler = scheduler;
    }
}
