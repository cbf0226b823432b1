/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.widget.FrameLayout;

/** A view the engine places by bounds inside an AdContainer. */
public class LayoutView extends FrameLayout {
    public final AdMessage message;
    public final int id;
    public final AdContainer container;
    public String adSessionId;
    public int x;
    public int y;
    public int width;
    public int height;

    public LayoutView(Context context, AdMessage message, int id, AdContainer container) {
        super(context);
        this.message = message;
        this.id = id;
        this.container = container;
    }

    /** A message is for this view when it names its id and its ad session. */
    public boolean matches(AdMessage message) {
        return message != null && message.data.optInt("id", -1) == id
                && container != null && container.matches(message);
    }
}
