// Stand-in for a missing part of the bundled location SDK (com.calravik): location provider of the engine (plain stand-in: the last known fix of the location manager).
package com.calravik.retail.android.internal.a.f;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.calravik.retail.android.internal.a.d_2;
import com.calravik.retail.android.internal.a.k_2;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observables;

public class h_2 implements k_2 {
    public final LocationManager locationManager;
    public final d_2 clock;
    public final Context context;

    public h_2(LocationManager locationManager, d_2 clock, Context context) {
        this.locationManager = locationManager;
        this.clock = clock;
        this.context = context;
    }

    @Override
    public void requestLocation(Callback callback) {
        Location location = null;
        try {
            if (locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            location = null;
        }
        callback.onLocation(location != null ? new MutableObservable<>(location) : Observables.<Location>empty());
    }
}
