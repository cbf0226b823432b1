// Stand-in for a missing part of the bundled location SDK (com.calravik): restarts the SDK's background service after a reboot when the SDK was
// started before (plain stand-in of the engine's boot hook).
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.ResourceLookup;

public class PlotBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enabled = context.getSharedPreferences(PlotBackgroundService.PREFS, Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
        if (enabled) {
            context.startService(new Intent(ResourceLookup.lookup(context, "plot.internal.init_service"),
                    null, context, PlotBackgroundService.class));
        }
    }
}
