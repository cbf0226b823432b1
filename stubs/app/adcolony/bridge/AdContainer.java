/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.integralads.avid.library.adcolony.session.AbstractAvidAdSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The layout of one ad session, holding the views the engine created by id. Several names
 * reach the same thing (views / viewsById, avidSession / avidAdSession, matches / validate /
 * accepts / acceptsMessage, context / sessionState).
 */
public class AdContainer extends FrameLayout {
    public final Context context;
    public final Context sessionState;
    public String adSessionId;
    public int width;
    public int height;

    public final HashMap<Integer, View> views = new HashMap<Integer, View>();
    public final HashMap<Integer, View> viewsById = views;
    public final HashMap<Integer, RenderView> renderViews = new HashMap<Integer, RenderView>();
    public final HashMap<Integer, AdImageView> imageViews = new HashMap<Integer, AdImageView>();
    public final HashMap<Integer, AdElement> elements = new HashMap<Integer, AdElement>();
    public final HashMap<Integer, ColorView> colorViews = new HashMap<Integer, ColorView>();
    /** The message handlers registered for this container (raw: they are the bridge's own type). */
    @SuppressWarnings("rawtypes")
    public final ArrayList listeners = new ArrayList();
    public final ArrayList<String> topics = new ArrayList<String>();
    public final ArrayList<String> messageTypes = topics;

    public AbstractAvidAdSession avidSession;
    public AbstractAvidAdSession avidAdSession;

    public AdContainer(Context context, String adSessionId) {
        super(context);
        this.context = context;
        this.sessionState = context;
        this.adSessionId = adSessionId;
    }

    /** A message is for this container when it names its ad session. */
    public boolean matches(AdMessage message) {
        return message != null && adSessionId != null
                && adSessionId.equals(message.data.optString("ad_session_id"));
    }

    public boolean validate(AdMessage message) {
        return matches(message);
    }

    public boolean accepts(AdMessage message) {
        return matches(message);
    }

    public boolean acceptsMessage(AdMessage message) {
        return matches(message);
    }
}
