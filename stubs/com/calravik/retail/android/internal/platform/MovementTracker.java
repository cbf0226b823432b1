// Stand-in for a missing part of the bundled location SDK (com.calravik): the device movement seen between fixes.
package com.calravik.retail.android.internal.platform;

import android.location.Location;

public interface MovementTracker {
    void setLocation(Location location);

    boolean isStationary();

    boolean hasSpeed();

    double getSpeed();
}
