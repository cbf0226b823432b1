// Stand-in for a missing part of the bundled location SDK (com.calravik): the stored geofences.
package com.calravik.retail.android.internal.platform;

import android.location.Location;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Observable;
import java.util.Set;

public interface GeofenceStore {
    Set<GeofenceNotification> getGeofences(boolean active);

    Observable<Double> getNearestDistance(Location location);
}
