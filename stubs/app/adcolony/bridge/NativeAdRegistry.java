/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import java.util.HashMap;

/** The native ad views by ad id. */
public class NativeAdRegistry {
    public final HashMap<String, CustomNativeAdView> nativeAdViews = new HashMap<String, CustomNativeAdView>();
}
