// Stand-in for a missing part of the bundled location SDK (com.calravik), kept in src/main/java
// because it implements or calls the SDK code here (stubs/ may not depend on it): the engine's
// log sink that writes log lines to its database through the task queue (plain stand-in: the
// lines are kept in memory).
package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.a.d_2;
import com.calravik.retail.android.internal.a.h_2;
import com.calravik.retail.android.internal.a.m;
import com.calravik.retail.android.internal.a.y;
import com.calravik.retail.android.internal.location.LocationUpdateRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Log sink that formats each tag and message as one line, prefixed with the clock's current time,
 * and appends it to an in-memory list. The constructor only stores its four collaborators, and log
 * is the single entry point.
 */
public class f_2 implements m {
    public final h_2 analytics;
    public final y session;
    public final LocationUpdateRegistry taskQueue;
    public final d_2 clock;
    public final List<String> lines = new ArrayList<>();

    public f_2(h_2 analytics, y session, LocationUpdateRegistry taskQueue, d_2 clock) {
        this.analytics = analytics;
        this.session = session;
        this.taskQueue = taskQueue;
        this.clock = clock;
    }

    @Override
    public synchronized void log(String tag, String message) {
        // synchronized guards the shared ArrayList against concurrent callers; log("Geo", "enter")
        // appends the time, a space, then "Geo: enter".
        lines.add(clock.getCurrentTime() + " " + tag + ": " + message);
    }
}
