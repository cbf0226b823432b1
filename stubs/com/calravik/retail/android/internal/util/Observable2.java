// Stand-in for a missing part of the bundled location SDK (com.calravik): an optional value.
package com.calravik.retail.android.internal.util;

/**
 * A value that may be absent. Note: the SDK's code uses hasValue() to mean "holds no value"
 * (the same as isEmpty()); that meaning is kept here.
 */
public interface Observable2<T> {

    boolean isEmpty();

    T get();

    default boolean hasValue() {
        return isEmpty();
    }

    default T getOrElse(T other) {
        return isEmpty() ? other : get();
    }
}
