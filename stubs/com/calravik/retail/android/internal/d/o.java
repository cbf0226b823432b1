// Stand-in for a missing part of the bundled location SDK (com.calravik): a present optional component.
package com.calravik.retail.android.internal.d;

public class o<T> implements k_2<T> {
    public final T value;

    public o(T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }
}
