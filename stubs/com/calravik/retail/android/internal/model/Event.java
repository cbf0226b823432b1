// Stand-in for a missing part of the bundled location SDK (com.calravik): a location event (latitude, longitude, accuracy).
package com.calravik.retail.android.internal.model;

public class Event extends com.calravik.retail.android.internal.events.Event {
    public Event(double latitude, double longitude, float accuracy) {
        super(latitude, longitude, accuracy);
    }
}
