package app.plot.setup;

import com.calravik.retail.android.internal.storage.f_2;
import com.calravik.retail.android.internal.location.Listener;

import java.util.Collection;

/**
 * Deferred step handed to the database object; when run it adds one more log sink to the shared
 * sink list.
 */
public class PlotSetupTask implements Listener {
  public final ServiceContainer container;
  /**
   * Raw collection of sinks, shared with the list the container built, so adding here changes the
   * sinks that list holds.
   */
  public final Collection tasks;

  public PlotSetupTask(ServiceContainer container, Collection tasks) {
    this.container = container;
    this.tasks = tasks;
  }

  @Override
  public final void onReady() {
    // The getter calls may build the session info and time provider on first use; the other fields
    // must already be set by the container.
    tasks.add(new f_2(container.analyticsTracker, container.getSessionInfo(), container.taskQueue, container.getTimeProvider()));
  }
}
