// Stand-in for a missing part of the bundled location SDK (com.calravik): a notification bound to a beacon.
package com.calravik.retail.android.internal.model;

public class BeaconNotification {
    public final String id;

    public BeaconNotification(String id) {
        this.id = id;
    }
}
