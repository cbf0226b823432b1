// Stand-in for a missing part of the bundled location SDK (com.calravik): alarm scheduler of the engine on the AlarmManager.
package com.calravik.retail.android.internal.a.f;

import android.app.AlarmManager;
import android.app.PendingIntent;
import com.calravik.retail.android.internal.a.d_2;
import com.calravik.retail.android.internal.a.x;

public class n implements x {
    public final AlarmManager alarmManager;
    public final d_2 clock;

    public n(AlarmManager alarmManager, d_2 clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    @Override
    public void schedule(long seconds, PendingIntent intent) {
        alarmManager.set(AlarmManager.RTC_WAKEUP, clock.getCurrentTime() + seconds * 1000L, intent);
    }

    @Override
    public void scheduleRepeating(long seconds, PendingIntent intent) {
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, clock.getCurrentTime() + seconds * 1000L,
                seconds * 1000L, intent);
    }

    @Override
    public void cancel(PendingIntent intent) {
        alarmManager.cancel(intent);
    }
}
