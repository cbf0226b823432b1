// Stand-in for a missing part of the bundled location SDK (com.calravik): fetches the geofences for a public token.
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;
import java.util.List;

public interface GeofenceFetcher {
    void fetch(String publicToken, Callback callback);

    interface Callback {
        void onResult(List<GeofenceEvent> result);
    }
}
