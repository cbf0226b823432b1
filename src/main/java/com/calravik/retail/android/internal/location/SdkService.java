/*
 * Declares the control surface that apps use: configuration setters, start and stop, the enabled
 * state, sending the debug log, listing and clearing notifications and geotriggers, reading the
 * location update time, and forcing an update. BasicSdkService implements it mostly by sending
 * intents to PlotBackgroundService. In that implementation only setUpdateInterval and
 * getLocationUpdateTime use Settings2 directly.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Observable2;

import java.util.Collection;

public interface SdkService {
    void setUpdateInterval(long seconds);
    void configure(PlotConfiguration configuration);
    void setPublicToken(String publicToken);
    void setCooldownPeriod(int seconds);
    void start();
    void stop();
    boolean isEnabled();
    void setProperty(String name, String value);
    void setAdvertiserInfo(String advertiserId, boolean isLimitAdTrackingEnabled);
    void setSmallIcon(String smallIconResource);
    void setAccentColor(String accentColorResource);
    void sendDebugLog();
    Collection<NotificationTrigger> getNotifications();
    Collection<Geotrigger> getGeotriggers();
    Collection<SentGeotrigger> getSentGeotriggers();
    Collection<SentNotification> getSentNotifications();
    void clearSentGeotriggers();
    void clearSentNotifications();
    Observable2<Long> getLocationUpdateTime();
    void forceLocationUpdate();
}
