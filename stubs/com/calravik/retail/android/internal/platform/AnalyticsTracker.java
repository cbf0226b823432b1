// Stand-in for a missing part of the bundled location SDK (com.calravik): records SDK analytics events.
package com.calravik.retail.android.internal.platform;

import java.util.Map;

public interface AnalyticsTracker {
    void track(String sessionId, String name, long time, Map<String, String> payload);
}
