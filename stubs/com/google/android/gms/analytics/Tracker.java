// Stand-in for Google Analytics' tracker (see GoogleAnalytics): keeps the screen name, sends
// nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Drops the hit; the real one sends it.
     */
    public void send(Map<String, String> params) {
    }
}
