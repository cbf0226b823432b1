/*
 * Merges a transition-listener manager and the transition-listener interface into one type.
 */
package app.panorama.transition;

import com.panoramagl.listeners.PLIListenerManager;
import com.panoramagl.transitions.PLTransitionListener;

public interface TransitionListenerManager extends PLIListenerManager<PLTransitionListener>, PLTransitionListener {
}
