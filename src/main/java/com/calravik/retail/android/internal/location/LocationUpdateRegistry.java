package com.calravik.retail.android.internal.location;

/**
 * Keeps the listeners that receive location updates.
 */
public interface LocationUpdateRegistry {
    boolean hasListeners();
    void removeListener(Listener listener);
    void addListener(Listener listener);
}
