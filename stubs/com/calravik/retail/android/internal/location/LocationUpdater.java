// Stand-in for a missing part of the bundled location SDK (com.calravik): starts location requests.
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Scheduler;

public interface LocationUpdater {
    void requestLocation();

    void requestLocationFor(Scheduler scheduler, boolean immediate);
}
