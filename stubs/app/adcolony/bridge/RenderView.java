/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;

/** A GL surface the engine renders an ad into. */
public class RenderView extends AdSurfaceView {
    public final AdMessage message;
    public String adSessionId;
    public boolean transparent;
    public RenderViewRenderer renderer;
    public boolean destroyed;

    public RenderView(Context context, AdMessage message, int id, AdContainer container) {
        super(context, id, container);
        this.message = message;
    }

    public void destroy() {
        destroyed = true;
    }
}
