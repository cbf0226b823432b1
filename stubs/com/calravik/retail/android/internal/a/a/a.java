// Stand-in for a missing part of the bundled location SDK (com.calravik): geofence fetcher of the engine (plain stand-in: its server is not in the tree, so no geofences).
package com.calravik.retail.android.internal.a.a;

import android.content.Context;
import java.util.Collections;
import com.calravik.retail.android.internal.a.b_2;
import com.calravik.retail.android.internal.platform.geofence.GeofenceEvent;

public class a implements b_2 {
    public final Context context;

    public a(Context context) {
        this.context = context;
    }

    @Override
    public void fetch(String publicToken, Callback callback) {
        callback.onResult(Collections.<GeofenceEvent>emptyList());
    }
}
