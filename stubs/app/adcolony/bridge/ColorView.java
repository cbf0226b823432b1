/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;

/** A plain coloured rectangle of an ad layout. */
public class ColorView extends LayoutView {
    public String color;

    public ColorView(Context context, AdMessage message, int id, AdContainer container) {
        super(context, message, id, container);
    }
}
