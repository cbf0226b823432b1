/*
 * Declares a storage contract: lifecycle calls to open, reset, flush, start, commit and stop,
 * typed puts and keyed removals, an enabled flag, an observable last-update time, and read access
 * to stored notification triggers, geotriggers and the records of those already sent.
 */
package app.plot.setup;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Observable2;

import java.util.Collection;

public interface LocalStore {

  public void open();

  public void reset();

  public void flush();

  public void putLong(long value);

  public void remove(String key);

  public void removeKey(String key);

  public void removeEntry(String key);

  public void putInt(int value);

  public void start();

  public void commit();

  public void stop();

  public void putBoolean(String key, boolean value);

  public boolean isEnabled();

  public Observable2<Long> getLastUpdate();

  public Collection<NotificationTrigger> getTriggers();

  public Collection<Geotrigger> getGeotriggers();

  public Collection<SentNotification> getSentNotifications();

  public Collection<SentGeotrigger> getSentGeotriggers();

  public void putString(String key, String value);
}
