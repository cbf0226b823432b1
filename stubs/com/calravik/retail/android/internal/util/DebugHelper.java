// Stand-in for a missing part of the bundled location SDK (com.calravik): debug switches read from the PlotBackgroundService's meta-data.
package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public final class DebugHelper {
    private DebugHelper() {
    }

    public static boolean isDebugEnabled(Context context) {
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, "com.calravik.retail.android.PlotBackgroundService"),
                    PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("debug", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getProviderAuthority(Context context) {
        return context.getPackageName() + ".plot.logprovider";
    }

    public static boolean hasLogProvider(Context context) {
        return context.getPackageManager().resolveContentProvider(getProviderAuthority(context), 0) != null;
    }
}
