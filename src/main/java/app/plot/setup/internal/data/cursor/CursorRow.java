/*
 * Wraps an Android Cursor with lookup of columns by name and mapping of all rows to objects. Each
 * key's position in keys is used directly as the cursor column index, so keys must list names in
 * the cursor's column order.
 */
package app.plot.setup.internal.data.cursor;

import android.database.Cursor;

import com.calravik.retail.android.internal.util.Checks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CursorRow {

    /**
     * For keys {"id","lat"} this holds id to 0 and lat to 1; a repeated key keeps its last
     * position.
     */
    public final Map<String, Integer> columnIndices;
    public final Cursor cursor;

    public CursorRow(String[] keys, Cursor cursor) {
        Checks.notNull(keys);
        Checks.notNull(cursor);
        this.columnIndices = new HashMap<String, Integer>(keys.length);
        for (int ii = 0; ii < keys.length; ii++) {
            columnIndices.put(keys[ii], ii);
        }
        this.cursor = cursor;
    }

    // Maps every row and closes the cursor afterwards.
    public final <T> ArrayList<T> readAll(RowMapper<? extends T> mapper) {
        // The cursor is closed even when the mapper throws.
        try {
            if (!cursor.moveToFirst()) {
                return new ArrayList<T>(0);
            }

            ArrayList<T> result = new ArrayList<T>();
            do {
                result.add(mapper.map(this));
            } while (cursor.moveToNext());

            return result;
        } finally {
            cursor.close();
        }
    }

    public final int columnIndex(String key) {
        Integer result = columnIndices.get(key);
        if (result == null) {
            throw new IllegalArgumentException("Unable to find column: " + key);
        } else {
            return result;
        }
    }

    public final long getLong(String key) {
        // A SQL NULL reads as -1, the same as a stored -1.
        return cursor.isNull(columnIndex(key)) ? -1L : cursor.getLong(columnIndex(key));
    }

    public final double getDouble(String key) {
        return cursor.isNull(columnIndex(key)) ? Double.NaN : cursor.getDouble(columnIndex(key));
    }

    public interface RowMapper<T> {

        T map(CursorRow row);
    }
}
