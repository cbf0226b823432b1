package app.plot.setup;

import com.calravik.retail.android.internal.a.r;
import com.calravik.retail.android.internal.location.p;
import com.calravik.retail.android.internal.location.q;
import com.calravik.retail.android.internal.location.u;
import com.calravik.retail.android.internal.d.k_2;

/** Provides the components that are used by Plot. */
public abstract class PlotComponentProvider {
  /**
   * Never null in the default provider: when no analytics backend exists, an empty wrapper is
   * returned instead.
   */
  public abstract k_2<com.calravik.retail.android.internal.a.c.b> getAnalyticsSink();

  /**
   * Each getter returns a component built lazily by the provider; callers should not assume a
   * fresh instance per call.
   */
  public abstract r getStore();

  public abstract u getNetworkClient();

  public abstract p getNotifier();

  public abstract q getTriggerManager();
}
