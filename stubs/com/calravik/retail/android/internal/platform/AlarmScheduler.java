// Stand-in for a missing part of the bundled location SDK (com.calravik): schedules alarms for the engine.
package com.calravik.retail.android.internal.platform;

import android.app.PendingIntent;

public interface AlarmScheduler {
    void schedule(long seconds, PendingIntent intent);

    void scheduleRepeating(long seconds, PendingIntent intent);

    void cancel(PendingIntent intent);
}
