/*
 * Decides how many seconds to wait before the next location request. It first estimates a delay
 * from the distance to the nearest geofence and the current speed. That estimate is raised to any
 * remaining suppression time or geofence trigger delay and then kept between 30 and 600 seconds.
 * The policy reads every input from the stores passed in and keeps no state beyond its fixed
 * limits.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.NotificationTrigger;
import com.calravik.retail.android.internal.platform.BatterySaver;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.GeofenceStore;
import com.calravik.retail.android.internal.platform.MovementTracker;
import com.calravik.retail.android.internal.platform.Preferences;
import com.calravik.retail.android.internal.platform.VisitLog;
import com.calravik.retail.android.internal.util.Observable;

import java.util.Calendar;
import java.util.Set;

public final class LocationIntervalPolicy implements LocationSource {
    public final double maxAccuracyMeters;
    public final int maxIntervalSeconds;
    public final Clock clock;
    public final double maxSpeedMetersPerSecond;
    public final int minIntervalSeconds;
    public final GeofenceStore geofenceStore;
    public final BatterySaver batterySaver;
    public final Preferences preferences;
    public final double safetyFactor;
    public final MovementTracker settings;
    public final VisitLog visitLog;

    public LocationIntervalPolicy(MovementTracker settings,
                                  GeofenceStore geofenceStore,
                                  BatterySaver batterySaver,
                                  Preferences preferences,
                                  VisitLog visitLog,
                                  Clock clock) {
        this.settings = settings;
        this.geofenceStore = geofenceStore;
        this.batterySaver = batterySaver;
        this.preferences = preferences;
        this.visitLog = visitLog;
        this.clock = clock;
        this.minIntervalSeconds = 30;
        this.maxIntervalSeconds = 600;
        this.maxAccuracyMeters = 2000;
        this.safetyFactor = 1.5;
        // 50 km/h in meters per second
        this.maxSpeedMetersPerSecond = 13.88888888888889;
    }

    /**
     * Gives the time to reach the nearest geofence at the current speed, cut by the 1.5 safety
     * factor so the check comes before arrival; e.g. 900 m at 10 m/s gives 900 / 10 / 1.5 = 60 s.
     */
    private double computeDelay(double distance, double speed) {
        double speedClamped = speed;
        return distance / speedClamped / safetyFactor;
    }

    /**
     * Returns 0 when no positive duration or no start time is stored, or when the start is still
     * in the future. Otherwise it returns the seconds left until start plus duration: a start 100
     * s ago with a 300 s duration gives 200. Once that end has passed the result goes negative and
     * loses to the later max.
     */
    private double getSuppressionSeconds() {
        int delay = preferences.getSuppressionDuration().getOrElse(0);
        if (delay <= 0) {
            return 0;
        }
        Observable<Long> suppressionTime = preferences.getSuppressionStart();
        if (suppressionTime.isEmpty()) {
            return 0;
        }
        Calendar current = clock.getCalendar();
        Calendar until = clock.getCalendar();
        until.setTimeInMillis(suppressionTime.get().longValue());
        if (current.before(until)) {
            return 0;
        }
        until.add(Calendar.SECOND, delay);
        return (until.getTimeInMillis() - current.getTimeInMillis()) / 1000;
    }

    /**
     * For each active geofence, takes the largest remaining delay over its triggers (last visit
     * minus now, plus the trigger's delay). The result is the smallest of those, so a geofence
     * whose triggers have no recorded visit yields 0. The 1825-day start value is only an upper
     * bound for the min.
     */
    private double getGeofenceDelaySeconds() {
        Set<GeofenceNotification> geofences = geofenceStore.getGeofences(true);
        if (geofences.isEmpty()) {
            return 0;
        }
        double maxDelay = 1825.0 * 24 * 3600;
        for (GeofenceNotification geofence : geofences) {
            double nextVisitDelay = 0;
            for (NotificationTrigger trigger : geofence.getTriggers()) {
                Observable<Long> lastVisit = visitLog.getLastVisit(trigger.getId());
                if (!lastVisit.isEmpty()) {
                    Calendar now = clock.getCalendar();
                    double lastVisitTime = lastVisit.get().longValue();
                    double currentTime = now.getTimeInMillis();
                    double delay = trigger.getDelaySeconds();
                    nextVisitDelay = Math.max(nextVisitDelay, (lastVisitTime - currentTime) / 1000 + delay);
                }
            }
            maxDelay = Math.min(maxDelay, nextVisitDelay);
        }
        return maxDelay;
    }

    @Override
    public final double getMinIntervalSeconds() {
        return minIntervalSeconds;
    }

    @Override
    public final double getNextIntervalSeconds(Observable<Location> result) {
        // Stays at 600 when there is no location or nearest distance, the device is stationary,
        // the speed is at or above maxSpeedMetersPerSecond, or the fix's accuracy value exceeds
        // 2000 m.
        double locationBasedDelay = maxIntervalSeconds;
        if (!result.isEmpty()) {
            Location location = result.get();
            Observable<Double> nearestGeofence = geofenceStore.getNearestDistance(location);
            if (!nearestGeofence.isEmpty()) {
                new StringBuilder("Got location; ").append("Got nearest location distance (").append(nearestGeofence.get().toString()).append("); ").toString();
                if (!settings.isStationary()) {
                    if (settings.hasSpeed()) {
                        // The 0.5 m/s floor keeps a near-zero reading from dividing to a huge or
                        // infinite delay; e.g. 0.2 m/s over 900 m uses 0.5 and gives 1200 s, which
                        // the final clamp cuts to 600.
                        double speed = Math.max(settings.getSpeed(), 0.5);
                        // An active battery saver, like a missing speed, falls back to the
                        // shortest interval of 30 s.
                        if (!batterySaver.isActive()) {
                            if (speed < maxSpeedMetersPerSecond && location.getAccuracy() <= maxAccuracyMeters) {
                                locationBasedDelay = computeDelay(nearestGeofence.get(), speed);
                            }
                        } else {
                            locationBasedDelay = minIntervalSeconds;
                        }
                    } else {
                        locationBasedDelay = minIntervalSeconds;
                    }
                }
            }
        }
        // Geofence and suppression delays can only lengthen the location-based one, and the outer
        // clamp caps the result at 600 and floors it at 30; e.g. 60, 0 and 0 give 60, while a 900
        // s suppression gives 600.
        return Math.min(maxIntervalSeconds, Math.max(minIntervalSeconds, Math.max(getGeofenceDelaySeconds(), Math.max(getSuppressionSeconds(), locationBasedDelay))));
    }
}
