// Stand-in for a missing part of the bundled location SDK (com.calravik): one event in a request body.
package com.calravik.retail.android.internal.model.request;

import java.util.Map;
import com.calravik.retail.android.internal.model.EventContext;

public class EventData {
    public final String name;
    public final Map<String, String> data;
    public final int secondsAgo;
    public final EventContext context;

    public EventData(String name, Map<String, String> data, int secondsAgo, EventContext context) {
        this.name = name;
        this.data = data;
        this.secondsAgo = secondsAgo;
        this.context = context;
    }
}
