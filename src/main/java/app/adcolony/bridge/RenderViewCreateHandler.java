/*
 * For a message addressed to its container, creates a render view under the message's id,
 * configures it from the message data, and adds it to the container, hidden. It also creates
 * visibility and bounds handlers for the view and registers them with SdkCore under
 * RenderView.set_visible and RenderView.set_bounds. The same handlers go into the container's
 * listener list. The view ends up in both of the container's id maps, which
 * RenderViewRemoveHandler later clears.
 */
package app.adcolony.bridge;

import android.graphics.PixelFormat;
import android.view.View;
import android.widget.FrameLayout;

import com.integralads.avid.library.adcolony.session.AbstractAvidAdSession;

import java.util.ArrayList;

import org.json.JSONObject;

import sdk.ads.core.internal.util.SdkCore;

public class RenderViewCreateHandler implements MessageHandler {
    public final AdContainer container;

    public RenderViewCreateHandler(AdContainer container) {
        this.container = container;
    }

    @Override
    public void handle(AdMessage message) {
        if (container.matches(message)) {
            int id = SdkCore.getInt(message.data, "id");
            RenderView renderView = new RenderView(container.context, message, id, container);
            JSONObject data = renderView.message.data;
            renderView.adSessionId = SdkCore.getString(data, "ad_session_id");
            renderView.x = SdkCore.getInt(data, "x");
            renderView.y = SdkCore.getInt(data, "y");
            renderView.width = SdkCore.getInt(data, "width");
            renderView.height = SdkCore.getInt(data, "height");
            renderView.transparent = SdkCore.getBoolean(data, "transparent");
            renderView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
            // A transparent view gets a translucent surface format and is put on top in Z order.
            // Any other view uses the opaque RGBA_8888 format.
            if (renderView.transparent) {
                renderView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                renderView.setZOrderOnTop(true);
            } else {
                renderView.getHolder().setFormat(PixelFormat.RGBA_8888);
            }
            renderView.renderer = new RenderViewRenderer(renderView, true, renderView.adSessionId);
            renderView.setRenderer(renderView.renderer);
            // visibleHandlers and boundsHandlers are the same container listener list. Each
            // handler is both registered under its message type and kept in that list.
            ArrayList<MessageHandler> visibleHandlers = renderView.container.listeners;
            VisibilityHandler visibilityHandler = new VisibilityHandler(renderView);
            SdkCore.registerHandler("RenderView.set_visible", visibilityHandler);
            visibleHandlers.add(visibilityHandler);
            ArrayList<MessageHandler> boundsHandlers = renderView.container.listeners;
            ViewLayoutHandler boundsHandler = new ViewLayoutHandler(renderView);
            SdkCore.registerHandler("RenderView.set_bounds", boundsHandler);
            boundsHandlers.add(boundsHandler);
            renderView.container.messageTypes.add("RenderView.set_visible");
            renderView.container.messageTypes.add("RenderView.set_bounds");
            // The view is added invisible, sized to its requested width and height, with x and y
            // as its left and top margins.
            renderView.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(renderView.width, renderView.height);
            params.setMargins(renderView.x, renderView.y, 0, 0);
            params.gravity = 0;
            renderView.container.addView(renderView, params);
            // Both maps are keyed by the same id. RenderViewRemoveHandler destroys the view only
            // when both still hold it.
            container.renderViews.put(id, renderView);
            container.views.put(id, renderView);
            // Registration as a friendly obstruction happens only when the container has an AVID
            // session; otherwise it is skipped.
            AbstractAvidAdSession avidSession = container.avidSession;
            if (avidSession != null) {
                avidSession.registerFriendlyObstruction(renderView);
            }
        }
    }
}
