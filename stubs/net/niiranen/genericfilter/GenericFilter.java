// Small working replacement for net.niiranen.genericfilter (not served by any registry): an
// android.widget.Filter whose constraint is a typed value instead of a CharSequence. Written
// from its callers: filter(T), performFiltering(T) and publishResults(T, FilterResults).
package net.niiranen.genericfilter;

import android.widget.Filter;

import java.util.HashMap;
import java.util.Map;

public abstract class GenericFilter<T> extends Filter {

    // Filter hands its constraint on as a String, so each typed constraint travels as a token.
    private final Map<String, T> mConstraints = new HashMap<String, T>();
    private long mNextToken = 0;

    /** Filters with a typed constraint, asynchronously, like {@link Filter#filter(CharSequence)}. */
    public final void filter(T constraint) {
        filter(constraint, null);
    }

    public final void filter(T constraint, FilterListener listener) {
        String token;
        synchronized (mConstraints) {
            token = "gf" + (mNextToken++);
            mConstraints.put(token, constraint);
        }
        super.filter(token, listener);
    }

    @Override
    protected final FilterResults performFiltering(CharSequence token) {
        T constraint;
        synchronized (mConstraints) {
            constraint = token != null ? mConstraints.get(token.toString()) : null;
        }
        FilterResults results = performFiltering(constraint);
        return results != null ? results : new FilterResults();
    }

    @Override
    protected final void publishResults(CharSequence token, FilterResults results) {
        T constraint;
        synchronized (mConstraints) {
            constraint = token != null ? mConstraints.remove(token.toString()) : null;
        }
        publishResults(constraint, results);
    }

    protected abstract FilterResults performFiltering(T constraint);

    protected abstract void publishResults(T constraint, FilterResults results);
}
