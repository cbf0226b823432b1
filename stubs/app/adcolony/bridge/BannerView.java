/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A banner ad: its container and the small indicator drawn in its corner. */
public class BannerView extends FrameLayout {
    public final AdContainer container;
    public final float density;
    public IndicatorView indicatorView;

    public BannerView(Context context, AdContainer container) {
        super(context);
        this.container = container;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public class IndicatorView extends View {
        public IndicatorView(Context context) {
            super(context);
        }
    }
}
