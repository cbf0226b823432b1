// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed geofence store of the engine (plain stand-in: no geofences).
package com.calravik.retail.android.internal.a.e;

import android.location.Location;
import java.util.Collections;
import java.util.Set;
import com.calravik.retail.android.internal.a.i_2;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observables;

public class g_2 implements i_2 {
    public final j_2 systemSettings;
    public final c_2 database;

    public g_2(j_2 systemSettings, c_2 database) {
        this.systemSettings = systemSettings;
        this.database = database;
    }

    @Override
    public Set<GeofenceNotification> getGeofences(boolean active) {
        return Collections.emptySet();
    }

    @Override
    public Observable<Double> getNearestDistance(Location location) {
        return Observables.empty();
    }
}
