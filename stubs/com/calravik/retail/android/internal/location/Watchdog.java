// Stand-in for a missing part of the bundled location SDK (com.calravik): restarts location updates that stopped.
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Scheduler;

public interface Watchdog {
    void ensureWatchdog();

    void checkLocationUpdates(Scheduler scheduler);

    void cancelWatchdog();
}
