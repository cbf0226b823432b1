// Stand-in for a missing part of the bundled location SDK (com.calravik): the device context sent with events.
package com.calravik.retail.android.internal.model;

import java.util.Map;

public class EventContext {
    public final Map<String, String> values;

    public EventContext(Map<String, String> values) {
        this.values = values;
    }
}
