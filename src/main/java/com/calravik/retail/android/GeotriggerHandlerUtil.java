// Stand-in for a missing part of the bundled location SDK (com.calravik), kept in src/main/java
// because it implements or calls the SDK code here (stubs/ may not depend on it): reads a
// geotrigger-handler request and hands the handled geotriggers back.
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for an intent carrying geotriggers: recognise it by action, wrap it in a Batch,
 * read the geotriggers and send the handled ones on.
 */
public final class GeotriggerHandlerUtil {
    public static final String ACTION = "com.calravik.retail.android.plot.HandleGeotriggers";

    private GeotriggerHandlerUtil() {
    }

    /**
     * A null intent, or one with another action or no action, gives false.
     */
    public static boolean isGeotriggerHandlerIntent(Intent intent) {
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

        public List<Geotrigger> getGeotriggers() {
            // Geotrigger is a custom Parcelable, so the extras need its class loader before they
            // are unparcelled; without it, reading the list can fail.
            intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
            List<Geotrigger> list = intent.getParcelableArrayListExtra("geotriggers");
            // A missing extra gives a new empty list rather than null.
            return list != null ? list : new ArrayList<Geotrigger>();
        }

        /**
         * A test batch (made by createTestHandlerIntent) keeps the result for the test; otherwise
         * the handled geotriggers go back to the SDK's service.
         */
        public void markGeotriggersHandled(List<Geotrigger> geotriggers) {
            List<Geotrigger> result = geotriggers != null ? geotriggers : new ArrayList<Geotrigger>();
            String testId = intent.getStringExtra("testId");
            // With a testId, the result is stored for that id and no service is started.
            if (testId != null) {
                GeotriggerHandlerReceiver.putTestedGeotriggers(testId, result);
                return;
            }
            // An explicit intent to the background service, with its action resolved from a
            // resource name at call time.
            Intent handled = new Intent(ResourceLookup.lookup(context, "plot.internal.geotriggers_handled"), null,
                    context, PlotBackgroundService.class);
            // putParcelableArrayListExtra takes an ArrayList, so any List is copied into one.
            handled.putParcelableArrayListExtra("geotriggers", new ArrayList<>(result));
            context.startService(handled);
        }
    }
}
