/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;

import java.util.HashMap;
import java.util.Map;

/** Error reasons for ad error codes, and the device facts an ad request or crash report carries. */
public final class AdErrorMessages {

    private AdErrorMessages() {
    }

    public static AdMarvelUtils.ErrorReason getErrorReason(int errorCode) {
        switch (errorCode) {
            case 204:
                return AdMarvelUtils.ErrorReason.NO_AD_FOUND;
            case 205:
                return AdMarvelUtils.ErrorReason.AD_UNIT_NOT_ABLE_TO_LOAD;
            case 206:
                return AdMarvelUtils.ErrorReason.NO_NETWORK_CONNECTIVITY;
            case 304:
                return AdMarvelUtils.ErrorReason.AD_REQUEST_TIMEOUT;
            default:
                return AdMarvelUtils.ErrorReason.UNKNOWN;
        }
    }

    public static AdMarvelUtils.ErrorReason getErrorMessage(int errorCode) {
        return getErrorReason(errorCode);
    }

    /** Battery level in percent and whether the device is plugged in (1) or not (0). */
    public static int[] getBatteryStatus(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return new int[] {-1, 0};
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int percent = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
        return new int[] {percent, plugged != 0 ? 1 : 0};
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getUserAgent(Context context) {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "";
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** The orientations the activity allows, in degrees: "0", "90", or all of "0,90,-90,180". */
    public static String getSupportedOrientations(Activity activity) {
        int requested = activity.getRequestedOrientation();
        if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            return "0";
        }
        if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return "90";
        }
        return "0,90,-90,180";
    }

    /** How much of the view is on screen: "exposurePercentage" (Float, 0 to 100). */
    public static Map<String, Object> getViewExposureInfo(View view, Context context, boolean attached,
                                                          boolean visibilityEnabled, boolean includeObstructions) {
        Map<String, Object> result = new HashMap<String, Object>();
        float percentage = 0f;
        if (view != null && attached && visibilityEnabled && view.isShown()) {
            int area = view.getWidth() * view.getHeight();
            Rect visible = new Rect();
            if (area > 0 && view.getGlobalVisibleRect(visible)) {
                percentage = 100f * visible.width() * visible.height() / area;
            }
        }
        result.put("exposurePercentage", Float.valueOf(percentage));
        return result;
    }
}
