/*
 * Runs a subclass's geotrigger handling on the IntentService worker thread and adds a test
 * handshake around it. A test builds an intent with createTestHandlerIntent, which tags it with a
 * random batch id. Once results are stored under that id through putTestedGeotriggers,
 * getTestedGeotriggersForIntent hands them back. The map and lock are static and shared by every
 * instance, so the waiting reader and the writer meet on one monitor.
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

public abstract class GeotriggerHandlerReceiver extends IntentService
        implements GeotriggerHandler {
    public final static Random random = new Random();
    public static final Map<String, List<Geotrigger>> testedGeotriggers = new HashMap<>(0);
    public static final Object lock = new Object();
    public Context context;

    /**
     * The name passed up labels the IntentService worker thread.
     */
    public GeotriggerHandlerReceiver() {
        super("GeotriggerHandlerReceiver");
        this.context = this;
    }

    public static void putTestedGeotriggers(String batchId, List<Geotrigger> geotriggers) {
        synchronized (lock) {
            testedGeotriggers.put(batchId, geotriggers);
            lock.notifyAll();
        }
    }

    public static Intent createTestHandlerIntent(List<Geotrigger> geotriggers) {
        Intent testIntent = new Intent();
        testIntent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

        ArrayList<Parcelable> geotriggerList = new ArrayList<>(geotriggers.size());
        for (Geotrigger geotrigger : geotriggers) {
            geotriggerList.add(geotrigger);
        }

        // The id is a decimal string from 0 to 2147483646, for example "90412". Results are later
        // matched by the same "testId" extra.
        String batchId = Integer.toString(random.nextInt(Integer.MAX_VALUE));
        testIntent.putExtra("testId", batchId);
        testIntent.putParcelableArrayListExtra("geotriggers", geotriggerList);

        return testIntent;
    }

    public static List<Geotrigger> getTestedGeotriggersForIntent(Intent intent) {
        // wait(1000) releases the lock so that putTestedGeotriggers can store a result and call
        // notifyAll. The loop checks again because a wake-up may belong to another batch. Example:
        // results stored at 1.5 s miss the first two checks, wake the second wait, and are
        // returned by the third check. An interruption returns null.
        synchronized (lock) {
            /* heuristic: if we don't have the result already we give it 3 seconds time */
            for (int i = 0; i < 3; ++i) {
                List<Geotrigger> geotriggers =
                        testedGeotriggers.get(intent.getStringExtra("testId"));
                if (geotriggers != null) {
                    return geotriggers;
                }

                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }

        return testedGeotriggers.get(intent.getStringExtra("testId"));
    }

    public abstract List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);

    @Override
    final public void onHandleIntent(Intent intent) {
        try {
            if (!GeotriggerHandlerUtil.isGeotriggerHandlerIntent(intent)) {
                intent.getAction();
                return;
            }

            GeotriggerHandlerUtil.Batch batch = GeotriggerHandlerUtil.getBatch(intent, context);
            batch.markGeotriggersHandled(handleGeotriggers(batch.getGeotriggers()));
        } catch(Exception e){
            Logger2.logException(context, "Plot/GeotriggerHandlerReceiver", "Unhandled exception in onHandleIntent", e);
        }
    }
}
