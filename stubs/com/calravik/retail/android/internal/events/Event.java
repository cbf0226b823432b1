// Stand-in for a missing part of the bundled location SDK (com.calravik): an event of the location cycle.
package com.calravik.retail.android.internal.events;

public class Event {
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    public Event(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
