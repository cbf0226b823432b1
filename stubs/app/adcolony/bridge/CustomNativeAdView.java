/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.widget.FrameLayout;

/** A native ad's view: advertiser, title, description and image. */
public class CustomNativeAdView extends FrameLayout {
    public final AdMessage message;
    public final NativeAdData nativeAdData;
    public String advertiserName;
    public String title;
    public String description;
    public String imageFilepath;
    public boolean isSetUp;

    public CustomNativeAdView(Context context, AdMessage message, NativeAdData nativeAdData) {
        super(context);
        this.message = message;
        this.nativeAdData = nativeAdData;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageFilepath(String imageFilepath) {
        this.imageFilepath = imageFilepath;
    }

    public void setup() {
        isSetUp = true;
    }
}
