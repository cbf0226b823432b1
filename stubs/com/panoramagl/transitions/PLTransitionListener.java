// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): listener of panorama transitions (no transitions happen in the stand-in).
package com.panoramagl.transitions;

public interface PLTransitionListener {
}
