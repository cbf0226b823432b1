/*
 * Creates a small square indicator view and adds it to the banner's container when run, storing
 * the new view in the banner's indicatorView field for later use.
 */
package app.adcolony.bridge;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAddTask implements Runnable {
    public final BannerView banner;
    public final Activity activity;

    public BannerAddTask(BannerView bannerView, Activity activity) {
        this.banner = bannerView;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.banner.indicatorView = this.banner.new IndicatorView(this.activity);
        // Each side is density times 4, truncated to int: at density 2.0 the view is 8 by 8
        // pixels, and with a container height of 100 the top margin set below is 92.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (this.banner.density * 4.0f), (int) (this.banner.density * 4.0f));
        // Place the indicator at the bottom edge of the container
        layoutParams.setMargins(0, this.banner.container.height - ((int) (this.banner.density * 4.0f)), 0, 0);
        layoutParams.gravity = 0;
        this.banner.container.addView(this.banner.indicatorView, layoutParams);
    }
}
