/*
 * Static wrappers over android.util.Log. The gated levels check the public LOG flag on every call,
 * so changing it at runtime takes effect at once.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Logging front for the whole app. Debug, info and verbose lines are written only while LOG is
 * true; warnings and errors are always written.
 */
public class LogUtils {

    /**
     * Switches debug logging (and debug-only drawing such as tinted clickable areas) on.
     */
    public static boolean LOG = false;

    /**
     * No instances; every member is static.
     */
    private LogUtils() {
    }

    public static void d(String tag, String message) {
        if (LOG) {
            // String.valueOf turns a null message into the text "null", so Log never receives a
            // null message; the other methods below do the same.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (LOG) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void v(String tag, String message) {
        if (LOG) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
