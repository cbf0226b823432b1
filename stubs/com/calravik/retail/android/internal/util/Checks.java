// Stand-in for a missing part of the bundled location SDK (com.calravik): argument checks.
package com.calravik.retail.android.internal.util;

public final class Checks {
    private Checks() {
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
