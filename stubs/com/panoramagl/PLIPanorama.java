// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry).
package com.panoramagl;

public interface PLIPanorama {
    PLCamera getCamera();
}
