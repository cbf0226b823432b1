// Stand-in for a missing part of the bundled location SDK (com.calravik): the completion hook of one unit of background work.
package com.calravik.retail.android.internal.util;

public interface Scheduler {
    void run();

    /** Called by the SDK when its work is done; the same as run(). */
    default void complete() {
        run();
    }
}
