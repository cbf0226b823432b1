// Stand-in for Adobe's old AppMeasurement (ADMS) library, which the served adobeMobileLibrary
// 4.18.2 no longer holds: a measurement sink that sends nothing.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import java.util.Hashtable;

/**
 * Every tracking and setup method here has an empty body, so nothing is recorded or sent, unlike
 * Adobe's library, which sends hits to a tracking server.
 */
public final class ADMS_Measurement {
    private static ADMS_Measurement sInstance;

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance() {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    public static ADMS_Measurement sharedInstance(Context context) {
        return sharedInstance();
    }

    public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
    }

    public void setDebugLogging(boolean debugLogging) {
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
    }

    public void setOfflineHitLimit(int limit) {
    }

    public void startActivity(Activity activity) {
    }

    public void stopActivity() {
    }

    public void trackAppState(String appState) {
    }

    public void trackAppState(String appState, Hashtable<String, Object> contextData) {
    }

    public void trackLink(String linkURL, String linkType, String linkName,
                          Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
    }
}
