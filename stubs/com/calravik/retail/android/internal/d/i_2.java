// Stand-in for a missing part of the bundled location SDK (com.calravik): an absent optional component.
package com.calravik.retail.android.internal.d;

public final class i_2<T> implements k_2<T> {
    private i_2() {
    }

    public static <T> k_2<T> c() {
        return new i_2<>();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        throw new java.util.NoSuchElementException();
    }
}
