/*
 * Shadows Filter.filter(constraint, listener) for tests. The subclass's performFiltering runs at
 * once on the calling thread. publishResults and the listener's callback are posted to the main
 * looper, so they run only when a test idles it.
 */
package testhost;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host part Robolectric's own Filter shadow leaves out: as on Android, a filter's results
 * are published on the main thread, whichever thread asked for the filtering.
 */
@Implements(Filter.class)
public class ShadowMainThreadFilter {
    @RealObject private Filter realObject;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) throws Exception {
        // performFiltering and publishResults are protected, so they are reached by reflection;
        // invoke still runs the subclass's overrides. FilterResults is named by its binary name,
        // with $.
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        Class<?> resultsClass = Class.forName("android.widget.Filter$FilterResults");
        Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, resultsClass);
        perform.setAccessible(true);
        publish.setAccessible(true);
        Object results = perform.invoke(realObject, constraint);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                publish.invoke(realObject, constraint, results);
                if (listener != null) {
                    // Null results give the listener -1; otherwise it gets FilterResults.count,
                    // e.g. 3 for three matches.
                    listener.onFilterComplete(results == null ? -1 : resultsClass.getField("count").getInt(results));
                }
            } catch (Exception e) {
                // A failure in the posted task surfaces as IllegalStateException when the looper
                // runs it, not from filter itself.
                throw new IllegalStateException(e);
            }
        });
    }
}
