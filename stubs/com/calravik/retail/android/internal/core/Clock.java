// Stand-in for a missing part of the bundled location SDK (com.calravik): the clock of the server client (Date based).
package com.calravik.retail.android.internal.core;

import java.util.Date;

public interface Clock {
    Date now();

    /** The system clock. */
    Clock SYSTEM = new Clock() {
        @Override
        public Date now() {
            return new Date();
        }
    };
}
