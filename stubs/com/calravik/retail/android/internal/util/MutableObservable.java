// Stand-in for a missing part of the bundled location SDK (com.calravik): an optional value holder.
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

public class MutableObservable<T> implements Observable<T> {
    private T value;
    private boolean present;

    public MutableObservable() {
    }

    public MutableObservable(T value) {
        set(value);
    }

    public void set(T value) {
        this.value = value;
        this.present = value != null;
    }

    public void clear() {
        this.value = null;
        this.present = false;
    }

    @Override
    public boolean isEmpty() {
        return !present;
    }

    @Override
    public T get() {
        if (!present) {
            throw new NoSuchElementException("No value");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MutableObservable)) return false;
        MutableObservable<?> other = (MutableObservable<?>) o;
        return present == other.present && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return present ? "Observable(" + value + ")" : "Observable.empty";
    }
}
