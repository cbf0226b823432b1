/*
 * Keeps location updates alive with a repeating alarm that starts PlotBackgroundService with the
 * watchdog action. ensureWatchdog schedules the alarm only when its PendingIntent does not exist
 * yet, and cancelWatchdog cancels both the intent and the alarm. checkLocationUpdates asks
 * LocationUpdater for a fresh location when the last stored update is older than the threshold,
 * and only when the stored enabled flag is true.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.platform.Preferences;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.ResourceLookup;
import com.calravik.retail.android.internal.util.Scheduler;

import java.util.Calendar;

public final class BasicWatchdogService implements Watchdog {

    public final Clock clock;
    public final Preferences preferences;
    public final AlarmScheduler alarmScheduler;
    public final PendingIntentFactory alarms;
    public final LocationUpdater locationUpdater;
    public final Context context;

    /**
     * Both values are fifteen minutes (900 s). The first is the floor for the allowed location
     * age, the second the period of the repeating alarm.
     */
    public final int minDelaySeconds = 15 * 60;
    public final int watchdogIntervalSeconds = 15 * 60;

    public BasicWatchdogService(Clock clock,
                         Preferences preferences,
                         PendingIntentFactory alarmFactory,
                         AlarmScheduler scheduler,
                         LocationUpdater locationUpdater,
                         Context context) {
        this.clock = clock;
        this.preferences = preferences;
        this.alarms = alarmFactory;
        this.alarmScheduler = scheduler;
        this.locationUpdater = locationUpdater;
        this.context = context;
    }

    // With isSingleton set, only an already existing intent is returned (or null).
    private PendingIntent createWatchdogIntent(boolean isSingleton) {
        final int flags = isSingleton ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;
        final String action = ResourceLookup.lookup(context, "plot.internal.watchdog");
        Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
        // The request code, action and component are the same in every call, so the lookup, create
        // and cancel paths all address the same PendingIntent.
        return alarms.create(42, intent, flags);
    }

    private boolean hasWatchdogIntent() {
        return null != createWatchdogIntent(true);
    }

    /**
     * Returns the allowed age of the last location update, in seconds:
     * the stored value, but at least minDelaySeconds.
     */
    private int getWatchdogThreshold() {
        // Example: a stored 600 gives 900, a stored 3600 gives 3600, and an unset value reads as 0
        // and gives 900.
        return Math.max(minDelaySeconds, preferences.getMaxLocationAge().getOrElse(0));
    }

    @Override
    public void ensureWatchdog() {
        // Checking first keeps repeated calls from rescheduling an alarm that already exists.
        if (!hasWatchdogIntent()) {
            final PendingIntent watchdog = createWatchdogIntent(false);
            alarmScheduler.scheduleRepeating(watchdogIntervalSeconds, watchdog);
        }
    }

     @Override
    public void checkLocationUpdates(Scheduler scheduler) {
        if (Boolean.FALSE.equals(preferences.getEnabled().getOrElse(false))) {
            // Skip when not enabled; an unset value counts as disabled.
            return;
        }

        // now is read before add because add changes nowCal in place, turning it into the cutoff
        // time.
        final Calendar nowCal = clock.now();
        final long now = nowCal.getTimeInMillis();
        nowCal.add(Calendar.SECOND, -1 * getWatchdogThreshold());
        final long lastLocationUpdate = preferences.getLastLocationUpdate().getOrElse(0L);

        // An unset last update reads as 0, so it always triggers a restart. Example: with a
        // threshold of 900 s and now at 10,000,000 ms, the cutoff is 9,100,000. A last update at
        // 9,000,000 is older and is logged as 1000 seconds ago.
        if (lastLocationUpdate < nowCal.getTimeInMillis()) {
            final int difference = Math.round((now - lastLocationUpdate) / 1000);
            Logger2
                    .log(context,
                            "Acme/BasicWatchdogService", "Watchdog restarted location updates since last update was %d seconds ago.", difference);
            this.locationUpdater.requestLocationFor(scheduler, true);
        }
    }

    @Override
    public void cancelWatchdog() {
        // Unlike hasWatchdogIntent, this uses the creating flag, so a matching PendingIntent is
        // requested even if none exists. It is cancelled and then removed from the alarm
        // scheduler.
        final PendingIntent pi = this.createWatchdogIntent(false);
        pi.cancel();
        alarmScheduler.cancel(pi);
    }
}
