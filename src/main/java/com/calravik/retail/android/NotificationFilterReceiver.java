/*
 * Runs a subclass's notification filter on the IntentService worker thread and provides a test
 * handshake. createTestFilterIntent packs the notifications with a random batch id. Results stored
 * by putTestedNotifications under that id wake getTestedNotificationsForIntent, which waits up to
 * about three seconds for them. The static map and lock are shared by all instances, so the
 * filtering side and the test side can find each other's data.
 */
package com.calravik.retail.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class NotificationFilterReceiver extends IntentService
        implements NotificationFilter {
    public final static Random random = new Random();
    public static final Map<String, List<FilterableNotification>> testedNotifications =
            new HashMap<>(0);
    public static final Object lock = new Object();
    public Context context;

    /**
     * The string passed up names the worker thread of the IntentService.
     */
    public NotificationFilterReceiver() {
        super("NotificationFilterReceiver");
        this.context = this;
    }

    public static void putTestedNotifications(String batchId, List<FilterableNotification> notifications) {
        synchronized (lock) {
            testedNotifications.put(batchId, notifications);
            lock.notifyAll();
        }
    }

    public static Intent createTestFilterIntent(List<FilterableNotification> notifications) {
        Intent testIntent = new Intent();
        testIntent.setAction("com.calravik.retail.android.plot.FilterNotifications");

        ArrayList<Parcelable> notificationList = new ArrayList<>(notifications.size());
        for (FilterableNotification notification : notifications) {
            notificationList.add(notification);
        }

        // This gives a string between "0" and "2147483646". Two intents could draw the same id,
        // and the later put would then replace the earlier entry.
        String batchId = Integer.toString(random.nextInt(Integer.MAX_VALUE));

        testIntent.putExtra("testId", batchId);
        testIntent.putParcelableArrayListExtra("notifications", notificationList);

        return testIntent;
    }

    public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
        // Each wait gives up the lock for at most one second, so a writer can get in and
        // notifyAll. Example: with no result ever stored, three timed-out waits pass and the
        // method falls through to the final lookup. An interruption returns null.
        synchronized (lock) {
            /* heuristic: if we don't have the result already we give it 3 seconds time */
            for (int i = 0; i < 3; ++i) {
                List<FilterableNotification> notifications = testedNotifications.get(intent.getStringExtra("testId"));
                if (notifications != null) {
                    return notifications;
                }

                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }

        // This last lookup runs outside the lock and returns null if nothing has been stored yet.
        return testedNotifications.get(intent.getStringExtra("testId"));
    }

    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    @Override
    final public void onHandleIntent(Intent intent) {
        try {
            if (!NotificationFilterUtil.isNotificationFilterIntent(intent)) {
                intent.getAction();
                return;
            }

            NotificationFilterUtil.Batch batch = NotificationFilterUtil.getBatch(intent, context);
            batch.sendNotifications(filterNotifications(batch.getNotifications()));
        } catch(Exception e){
            Logger2.logException(context, "Plot/NotificationFilterReceiver", "Unhandled exception in onHandleIntent", e);
        }
    }
}
