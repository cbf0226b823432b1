/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal.crash;

import java.io.Serializable;

/** What one crash report holds. */
public class CrashInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String timestamp = String.valueOf(System.currentTimeMillis());
    public String partnerId;
    public String siteId;
    public String stackTrace;
    public String batteryStatus;
    public String networkType;
    public String userAgent;
    public String deviceUniqueId;
    public String screenHeight;
    public String screenWidth;
    public String currentOrientation;
    public String bundleIdentifier;
    public String supportedAdNetworks;
    public String supportedOrientations;
    public String adRequestType;
    public String adResponse;
}
