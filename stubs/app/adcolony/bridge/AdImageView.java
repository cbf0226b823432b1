/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.widget.ImageView;

/** An image of an ad layout. */
public class AdImageView extends ImageView {
    public AdImageView(Context context) {
        super(context);
    }
}
