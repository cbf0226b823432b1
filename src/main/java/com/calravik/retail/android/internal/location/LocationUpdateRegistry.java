/*
 * Declares adding and enqueueing Listener callbacks and a check for pending work.
 */
package com.calravik.retail.android.internal.location;

public interface LocationUpdateRegistry {
    boolean hasPendingWork();
    void addTask(Listener listener);
    void enqueue(Listener listener);
}
