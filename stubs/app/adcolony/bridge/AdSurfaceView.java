/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** A surface of an ad layout (video or GL rendering), placed by bounds in its AdContainer. */
public class AdSurfaceView extends GLSurfaceView {
    public final int id;
    public final AdContainer container;
    public int x;
    public int y;
    public int width;
    public int height;

    public AdSurfaceView(Context context, int id, AdContainer container) {
        super(context);
        this.id = id;
        this.container = container;
    }

    /** A message is for this view when it names its id and its ad session. */
    public boolean isTarget(AdMessage message) {
        return message != null && message.params.optInt("id", -1) == id
                && container != null && container.matches(message);
    }
}
