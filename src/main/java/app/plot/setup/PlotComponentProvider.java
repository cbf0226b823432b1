package app.plot.setup;

import com.calravik.retail.android.internal.a.r;
import com.calravik.retail.android.internal.gcm.GcmTokenHandler;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.location.TriggerStore;
import com.calravik.retail.android.internal.location.Watchdog;
import com.calravik.retail.android.internal.d.k_2;

/** Provides the components that are used by Plot. */
public abstract class PlotComponentProvider {
  /**
   * Never null in the default provider: when no GCM token handler exists, an empty wrapper is
   * returned instead.
   */
  public abstract k_2<GcmTokenHandler> getGcmTokenHandler();

  /**
   * Each getter returns a component built lazily by the provider; callers should not assume a
   * fresh instance per call.
   */
  public abstract r getPendingIntentFactory();

  public abstract Watchdog getWatchdog();

  public abstract NotificationHandler getNotificationHandler();

  public abstract TriggerStore getTriggerManager();
}
