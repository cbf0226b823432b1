/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.widget.TextView;

/** A text label of an ad layout. */
public class TextElement extends TextView {
    public final int id;
    public final AdContainer container;
    public String backgroundColor;
    public int fontSize;
    public int fontFamily;

    public TextElement(Context context, int id, AdContainer container) {
        super(context);
        this.id = id;
        this.container = container;
    }

    /** A message is for this view when it names its id and its ad session. */
    public boolean matches(AdMessage message) {
        return message != null && message.data.optInt("id", -1) == id
                && container != null && container.matches(message);
    }
}
