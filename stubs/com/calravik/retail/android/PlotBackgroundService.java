// Stand-in for a missing part of the bundled location SDK (com.calravik): the SDK's background service, whose engine (location cycle, server sync,
// notifications) is not in the tree. This plain stand-in keeps the enabled flag the client sets
// with start/stop and answers the client's list requests with empty lists.
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.ResourceLookup;

import java.util.ArrayList;

public class PlotBackgroundService extends Service {
    public static final String PREFS = "plot_background_service";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(ResourceLookup.lookup(this, "plot.internal.start_service"))) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
            } else if (action.equals(ResourceLookup.lookup(this, "plot.internal.stop_service"))) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            } else {
                String response = responseFor(action);
                if (response != null) {
                    Intent reply = new Intent(ResourceLookup.lookup(this, response));
                    reply.setPackage(getPackageName());
                    reply.putParcelableArrayListExtra("value", new ArrayList<Parcelable>());
                    sendBroadcast(reply);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private String responseFor(String action) {
        String[][] pairs = {
                {"plot.internal.list_notifications", "plot.internal.list_notifications_response"},
                {"plot.internal.list_geotriggers", "plot.internal.list_notifications_geotriggers"},
                {"plot.internal.list_sent_geotriggers", "plot.internal.list_sent_geotriggers_response"},
                {"plot.internal.list_sent_notifications", "plot.internal.list_sent_notifications_response"},
        };
        for (String[] pair : pairs) {
            if (action.equals(ResourceLookup.lookup(this, pair[0]))) {
                return pair[1];
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
