// Stand-in for a missing part of the bundled location SDK (com.calravik): the engine store behind the client store.
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Observable2;
import java.util.Collection;

public interface PlotService {
    void open();
    void putInt(int value);
    void putLong(long value);
    void remove(String key);
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    void commit();
    void removeKey(String key);
    void removeEntry(String key);
    boolean isEnabled();
    void flush();
    Collection<NotificationTrigger> getTriggers();
    Collection<Geotrigger> getGeotriggers();
    Collection<SentNotification> getSentNotifications();
    Collection<SentGeotrigger> getSentGeotriggers();
    Observable2<Long> getLastUpdate();
    void reset();
    void start();
    void stop();
}
