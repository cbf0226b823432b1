// Stand-in for a missing part of the bundled location SDK (com.calravik): body of the storeEventsAndLoadNotifications call.
package com.calravik.retail.android.internal.model.request;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import com.calravik.retail.android.internal.model.EventContext;
import com.calravik.retail.android.internal.util.Observable2;

public class StoreEventsAndLoadNotificationsRequest {
    public static final List<String> defaultTypes = Collections.unmodifiableList(Arrays.asList("geofence", "geotrigger"));

    public final String deviceId;
    public final List<EventData> events;
    public final EventContext context;
    public final float minAccuracy;
    public final Long lastSyncTime;
    public final String sessionId;
    public final Boolean inBackground;
    public final Map<String, String> headers;
    public final List<String> types;

    public StoreEventsAndLoadNotificationsRequest(String deviceId, List<EventData> events, EventContext context,
                                                  float minAccuracy, Observable2<Long> lastSyncTime,
                                                  Observable2<String> sessionId, Observable2<Boolean> inBackground,
                                                  Map<String, String> headers, List<String> types) {
        this.deviceId = deviceId;
        this.events = events;
        this.context = context;
        this.minAccuracy = minAccuracy;
        this.lastSyncTime = lastSyncTime.getOrElse(null);
        this.sessionId = sessionId.getOrElse(null);
        this.inBackground = inBackground.getOrElse(null);
        this.headers = headers;
        this.types = types;
    }
}
