// Stand-in for a missing part of the bundled location SDK (com.calravik): an analytics event waiting to be sent.
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

public class Event2 {
    public final String name;
    public final Map<String, String> data;
    public final Date timestamp;
    public final EventContext context;

    public Event2(String name, Map<String, String> data, Date timestamp, EventContext context) {
        this.name = name;
        this.data = data;
        this.timestamp = timestamp;
        this.context = context;
    }

    public String getName() { return name; }
    public Map<String, String> getData() { return data; }
    public Date getTimestamp() { return timestamp; }
    public EventContext getContext() { return context; }
}
