package app.plot.setup;

import android.content.Context;

import com.calravik.retail.android.internal.a.r;
import com.calravik.retail.android.internal.gcm.GcmTokenHandler;
import com.calravik.retail.android.internal.gcm.GcmTokenRefresher;
import com.calravik.retail.android.internal.location.BasicWatchdogService;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.location.TriggerStore;
import com.calravik.retail.android.internal.location.Watchdog;
import com.calravik.retail.android.internal.d.i_2;
import com.calravik.retail.android.internal.d.k_2;
import com.calravik.retail.android.internal.d.o;

/**
 * Builds one ServiceContainer with storage enabled and exposes its parts lazily.
 */
public final class DefaultComponentProvider extends PlotComponentProvider {
  public final Context context;
  public ServiceContainer container;

  public DefaultComponentProvider(final Context context) {
    this.context = context;
    this.container = new ServiceContainer(this.context, true, (byte) 0);
  }

  @Override
  public final k_2<GcmTokenHandler> getGcmTokenHandler() {
    // The token handler is created once and only if the GCM pub/sub class is on the classpath;
    // otherwise every call retries the class lookup and falls back to the empty result.
    if (container.gcmTokenHandler == null) {
      try {
        Class.forName("com.google.android.gms.gcm.GcmPubSub");
        container.gcmTokenHandler = new GcmTokenRefresher(container.context, container.preferences);
      } catch (ClassNotFoundException e) {
        // GCM not integrated
      }
    }

    if (container.gcmTokenHandler != null) {
      // A new wrapper is made per call around the same cached token handler.
      return new o<>(container.gcmTokenHandler);
    } else {
      return i_2.c();
    }
  }

  @Override
  public final r getPendingIntentFactory() {
    // getPendingIntentFactory, getNotificationHandler and getTriggerManager delegate to container
    // getters that cache their result, so repeated calls share one instance.
    return container.getPendingIntentFactory();
  }

  @Override
  public final Watchdog getWatchdog() {
    // Cached in the container so the watchdog is built only once; getCore() may build the
    // whole core graph on first use.
    if (container.watchdog == null) {
      container.watchdog = new BasicWatchdogService(container.getTimeProvider(), container.preferences, container.getPendingIntentFactory(), container.getAlarmScheduler(), container.getCore(), container.context);
    }
    return container.watchdog;
  }

  @Override
  public final NotificationHandler getNotificationHandler() {
    return container.getNotificationHandler();
  }

  @Override
  public final TriggerStore getTriggerManager() {
    return container.getGeotriggerManager();
  }
}
