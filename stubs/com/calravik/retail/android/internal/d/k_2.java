// Stand-in for a missing part of the bundled location SDK (com.calravik): an optional component.
package com.calravik.retail.android.internal.d;

public interface k_2<T> {
    boolean isEmpty();

    T get();
}
