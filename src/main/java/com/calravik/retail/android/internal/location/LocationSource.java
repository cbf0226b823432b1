package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.util.Observable2;

/**
 * Supplies accuracy and speed values for location handling.
 */
public interface LocationSource {
    double getAccuracy(Observable2<Location> lastKnownUserLocation);

    double getSpeed();
}
