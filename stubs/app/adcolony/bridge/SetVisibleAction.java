/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.view.View;

/** Shows or hides a ColorView on the engine's "ColorView.set_visible" message. */
public class SetVisibleAction {
    public final ColorView view;

    public SetVisibleAction(ColorView view) {
        this.view = view;
    }

    public void handle(AdMessage message) {
        if (view.matches(message)) {
            view.setVisibility(message.data.optBoolean("visible") ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
