package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.util.Observable;

/**
 * Supplies the seconds to wait between location requests.
 */
public interface LocationSource {
    double getNextIntervalSeconds(Observable<Location> lastKnownUserLocation);

    double getMinIntervalSeconds();
}
