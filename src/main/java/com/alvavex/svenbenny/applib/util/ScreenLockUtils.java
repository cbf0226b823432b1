/*
 * Pins the activity to whatever orientation it has now with SCREEN_ORIENTATION_LOCKED; unlocking
 * sets UNSPECIFIED so the system chooses the orientation again.
 */
package com.alvavex.svenbenny.applib.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Holds the screen in its current orientation while long work runs, and lets it rotate again.
 */
public class ScreenLockUtils {

    private ScreenLockUtils() {
    }

    public static void lockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
