/*
 * Declares storage for notifications and geotriggers: processing a NotificationBundle, refreshing
 * with or without a location event, loading geotriggers, and clearing or flushing. The refresh and
 * load methods report their outcome through BooleanCallback instead of returning a value.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.events.Event;
import com.calravik.retail.android.internal.notifications.NotificationBundle;

import java.util.ArrayList;

public interface TriggerStore {
    boolean process(NotificationBundle bundle);

    void updateLocation(Event event, BooleanCallback callback);

    void updateWithoutLocation(BooleanCallback callback);
    
    void loadGeotriggers(BooleanCallback callback);

    String getPublicToken();

    ArrayList<FilterableNotification> getNotifications();

    ArrayList<Geotrigger> getGeotriggers();

    void clear();

    void flush();

    interface BooleanCallback {
        void onComplete(boolean result);
    }
}
