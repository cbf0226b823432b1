// Stand-in for a missing part of the bundled location SDK (com.calravik), kept in src/main/java
// because it implements or calls the SDK code here (stubs/ may not depend on it): reads a
// notification-filter request and hands the filtered notifications back.
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for an intent carrying notifications to filter: detect it by action, wrap it with
 * a context in a Batch, read the notifications and send the kept ones back.
 */
public final class NotificationFilterUtil {
    public static final String ACTION = "com.calravik.retail.android.plot.FilterNotifications";

    private NotificationFilterUtil() {
    }

    /**
     * False for a null intent and for any action other than ACTION.
     */
    public static boolean isNotificationFilterIntent(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction());
    }

    public static Batch getBatch(Intent intent, Context context) {
        return new Batch(intent, context);
    }

    public static final class Batch {
        private final Intent intent;
        private final Context context;

        Batch(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }

        public List<FilterableNotification> getNotifications() {
            // The extras hold FilterableNotification parcels, which can only be rebuilt once that
            // class's loader is set.
            intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
            List<FilterableNotification> list = intent.getParcelableArrayListExtra("notifications");
            // Never null: an absent extra yields an empty list.
            return list != null ? list : new ArrayList<FilterableNotification>();
        }

        /**
         * A test batch (made by createTestFilterIntent) keeps the result for the test; otherwise
         * the notifications go back to the SDK's service to be shown.
         */
        public void sendNotifications(List<FilterableNotification> notifications) {
            // A null argument is treated as an empty list, so the service still receives a result.
            List<FilterableNotification> result = notifications != null ? notifications : new ArrayList<FilterableNotification>();
            String testId = intent.getStringExtra("testId");
            // A testId diverts the result to NotificationFilterReceiver and skips the service.
            if (testId != null) {
                NotificationFilterReceiver.putTestedNotifications(testId, result);
                return;
            }
            Intent show = new Intent(ResourceLookup.lookup(context, "plot.internal.show_notifications"), null,
                    context, PlotBackgroundService.class);
            // The list is copied into an ArrayList because this extra requires one.
            show.putParcelableArrayListExtra("notifications", new ArrayList<>(result));
            context.startService(show);
        }
    }
}
