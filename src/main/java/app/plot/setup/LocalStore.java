package app.plot.setup;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.d.k_2;

import java.util.Collection;

/**
 * Storage contract for triggers and their sent records; the shown code never assigns an
 * implementation to the container field.
 */
public interface LocalStore {

  public void clear();

  public void reset();

  public void flush();

  public void setTimestamp(long timestamp);

  public void remove(String id);

  public void markHandled(String id);

  public void add(String id);

  public void setCount(int value);

  public void load();

  public void save();

  public void close();

  public void putBoolean(String key, boolean value);

  public boolean isEnabled();

  /**
   * Returns the wrapper type used for optional results rather than null.
   */
  public k_2<Long> getTimestamp();

  public Collection<NotificationTrigger> getNotificationTriggers();

  public Collection<Geotrigger> getGeotriggers();

  public Collection<SentNotification> getSentNotifications();

  public Collection<SentGeotrigger> getSentGeotriggers();

  public void putString(String key, String value);
}
