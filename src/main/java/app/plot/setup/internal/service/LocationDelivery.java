/*
 * Scheduler step that hands a location result back to the location service: run queues a Listener
 * on the service's task queue, and once that listener is ready it dispatches the stored location
 * and then tells the host's scheduler the step is complete, so completion never precedes delivery.
 */
package app.plot.setup.internal.service;

import com.calravik.retail.android.internal.location.Listener;
import com.calravik.retail.android.internal.location.LocationCallback;
import com.calravik.retail.android.internal.location.LocationService;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.Scheduler;

public class LocationDelivery implements Scheduler {

    public final LocationCallback host;
    public final Observable2 location;

    public LocationDelivery(LocationCallback host, Observable2 location) {
        this.host = host;
        this.location = location;
    }

    @Override
    public final void run() {
        LocationService.getTaskQueue(host.locationService).enqueue(new Listener() {
            @Override
            public final void onReady() {
                LocationService.dispatchLocationResult(host.locationService, location);
                LocationDelivery.this.host.scheduler.complete();
            }
        });
    }
}
