// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): a registry of listeners.
package com.panoramagl.listeners;

public interface PLIListenerManager<T> {
    boolean add(T listener);

    boolean remove(T listener);

    void removeAll();
}
