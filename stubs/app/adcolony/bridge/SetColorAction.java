/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

/** Recolours a ColorView on the engine's "ColorView.set_color" message. */
public class SetColorAction {
    public final ColorView view;

    public SetColorAction(ColorView view) {
        this.view = view;
    }

    public void handle(AdMessage message) {
        if (view.matches(message)) {
            view.color = message.data.optString("color");
            view.setBackgroundColor(AdUtils.parseColor(view.color));
        }
    }
}
