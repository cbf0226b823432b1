// Stand-in for a missing part of the bundled location SDK (com.calravik): an optional value.
package com.calravik.retail.android.internal.util;

/**
 * A value that may be absent.
 */
public interface Observable2<T> {

    boolean isEmpty();

    T get();

    default T getOrElse(T other) {
        return isEmpty() ? other : get();
    }
}
