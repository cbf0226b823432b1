// Stand-in for a missing part of the bundled location SDK (com.calravik): requests one location fix.
package com.calravik.retail.android.internal.platform;

import android.location.Location;
import com.calravik.retail.android.internal.util.Observable;

public interface LocationProvider {
    void requestLocation(Callback callback);

    interface Callback {
        void onLocation(Observable<Location> result);
    }
}
