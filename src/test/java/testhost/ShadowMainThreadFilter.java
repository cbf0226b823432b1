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
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, Filter.FilterResults.class);
        perform.setAccessible(true);
        publish.setAccessible(true);
        Filter.FilterResults results = (Filter.FilterResults) perform.invoke(realObject, constraint);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                publish.invoke(realObject, constraint, results);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (listener != null) {
                listener.onFilterComplete(results == null ? -1 : results.count);
            }
        });
    }
}
