// Stand-in for a missing part of the bundled location SDK (com.calravik): the SDK's logger, writing to android.util.Log.
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

public final class Logger2 {
    private Logger2() {
    }

    public static void log(Context context, String tag, String format, Object... args) {
        Log.i(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }

    public static void logError(Context context, String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logException(Context context, String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void error(Context context, String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
