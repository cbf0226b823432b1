// Stand-in for a missing part of the bundled location SDK (com.calravik): factory of optional values.
package com.calravik.retail.android.internal.util;

public final class Observables {
    private Observables() {
    }

    public static <T> Observable<T> empty() {
        return new MutableObservable<>();
    }

    public static <T> Observable<T> of(T value) {
        return new MutableObservable<>(value);
    }
}
