/*
 * Collects a location and a list of geofence events, then fires once both are set. fire returns
 * quietly while either is missing, so it can be retried; after it dispatches, a further call
 * throws. A present location goes with the events to dispatchLocationReceived, while an empty one
 * records a failed sync status and goes to dispatchLocationFailed; either way the dispatch gets a
 * LocationDelivery built from the host and location.
 */
package app.plot.setup.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;
import com.calravik.retail.android.internal.location.LocationCallback;
import com.calravik.retail.android.internal.location.LocationService;
import com.calravik.retail.android.internal.location.SyncStatus;
import com.calravik.retail.android.internal.util.Observable2;

import java.util.List;

public class LocationUpdate {

    public final Host host;
    public final Object guard = new Object();
    public boolean called = false;

    public Observable2<Location> location;
    public List<GeofenceEvent> geofenceEvents;

    public LocationUpdate(Host host) {
        this.host = host;
    }

    public final void fire() {
        if (called) {
            throw new IllegalStateException("Callback already called");
        }

        Observable2<Location> loc = this.location;
        if (loc == null) {
            return;
        }

        List<GeofenceEvent> geofenceEvents = this.geofenceEvents;
        if (geofenceEvents == null) {
            return;
        }

        // Set before dispatch, so a re-entrant fire during the dispatch would throw.
        called = true;

        // The host must be a LocationCallback, or this cast fails.
        LocationCallback locCallback = (LocationCallback) this.host;

        LocationDelivery cmd = new LocationDelivery(locCallback, loc);
        if (!loc.isEmpty()) {
            Location value = loc.get();
            LocationService.dispatchLocationReceived(locCallback.locationService, cmd, value, geofenceEvents);
        } else {
            LocationService.getSyncStatus(locCallback.locationService).setStatus(SyncStatus.LOCATION_UPDATE_FAILED);
            LocationService.dispatchLocationFailed(locCallback.locationService, cmd);
        }
    }

    public interface Host {
    }
}
