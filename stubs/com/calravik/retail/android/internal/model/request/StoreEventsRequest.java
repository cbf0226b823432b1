// Stand-in for a missing part of the bundled location SDK (com.calravik): body of the storeEvents call.
package com.calravik.retail.android.internal.model.request;

import java.util.List;
import java.util.Map;
import com.calravik.retail.android.internal.util.Observable2;

public class StoreEventsRequest {
    public final String deviceId;
    public final List<EventData> events;
    public final String sessionId;
    public final Boolean inBackground;
    public final Map<String, String> headers;

    public StoreEventsRequest(String deviceId, List<EventData> events, Observable2<String> sessionId,
                              Observable2<Boolean> inBackground, Map<String, String> headers) {
        this.deviceId = deviceId;
        this.events = events;
        this.sessionId = sessionId.getOrElse(null);
        this.inBackground = inBackground.getOrElse(null);
        this.headers = headers;
    }
}
