/*
 * Callback type whose execute method runs onReady unless an implementation overrides it.
 */
package com.calravik.retail.android.internal.location;

public interface Listener {
    void onReady();

    default void execute() { onReady(); }
}
