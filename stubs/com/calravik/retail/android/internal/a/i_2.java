// Stand-in for a missing part of the bundled location SDK (com.calravik): geofence store of the engine.
package com.calravik.retail.android.internal.a;

public interface i_2 extends com.calravik.retail.android.internal.platform.GeofenceStore {
}
