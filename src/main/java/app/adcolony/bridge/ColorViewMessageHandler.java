/*
 * Builds a colored rectangle view inside an ad container from a creation message, sized and placed
 * from the payload's x, y, width and height. It then subscribes three per-view handlers for
 * bounds, visibility and color messages, records them and their topics on the container, and
 * indexes the view by id. An AVID session, if present, is told the view is a friendly obstruction.
 */
package app.adcolony.bridge;

import android.widget.FrameLayout;

import app.adcolony.core.util.SdkHelper;

import com.integralads.avid.library.adcolony.session.AbstractAvidAdSession;

import org.json.JSONObject;

public class ColorViewMessageHandler implements MessageHandler {
    public final AdContainer holder;

    public ColorViewMessageHandler(AdContainer holder) {
        this.holder = holder;
    }

    @Override
    public void handle(AdMessage adMessage) {
        // Messages the container does not accept are ignored, so nothing is created or registered
        // for them.
        if (this.holder.acceptsMessage(adMessage)) {
            AdContainer adContainer = this.holder;
            int viewId = SdkHelper.getInt(adMessage.payload, "id");
            ColorView colorView = new ColorView(adContainer.sessionState, adMessage, viewId, adContainer);
            JSONObject payload = colorView.message.payload;
            colorView.adSessionId = SdkHelper.getString(payload, "ad_session_id");
            colorView.x = SdkHelper.getInt(payload, "x");
            colorView.y = SdkHelper.getInt(payload, "y");
            colorView.width = SdkHelper.getInt(payload, "width");
            colorView.height = SdkHelper.getInt(payload, "height");
            colorView.color = SdkHelper.getString(payload, "color");
            // Value 4 is View.INVISIBLE, so the view starts hidden while still taking part in
            // layout.
            colorView.setVisibility(4);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(colorView.width, colorView.height);
            // Only left and top margins are set, so x and y become the offset of the view's
            // top-left corner within the FrameLayout, and gravity 0 applies no extra alignment.
            layoutParams.setMargins(colorView.x, colorView.y, 0, 0);
            layoutParams.gravity = 0;
            colorView.container.addView(colorView, layoutParams);
            colorView.setBackgroundColor(AdUtils.parseColor(colorView.color));
            // Register each ColorView message handler and keep it on the container
            LayoutBoundsHandler boundsHandler = new LayoutBoundsHandler(colorView);
            SdkHelper.addMessageListener("ColorView.set_bounds", boundsHandler);
            colorView.container.listeners.add(boundsHandler);
            SetVisibleAction visibleAction = new SetVisibleAction(colorView);
            SdkHelper.addMessageListener("ColorView.set_visible", visibleAction);
            colorView.container.listeners.add(visibleAction);
            SetColorAction colorAction = new SetColorAction(colorView);
            SdkHelper.addMessageListener("ColorView.set_color", colorAction);
            colorView.container.listeners.add(colorAction);
            colorView.container.topics.add("ColorView.set_bounds");
            colorView.container.topics.add("ColorView.set_visible");
            colorView.container.topics.add("ColorView.set_color");
            // Both maps are keyed by the payload id, so a repeated id replaces the earlier entry
            // in each.
            adContainer.colorViews.put(viewId, colorView);
            adContainer.viewsById.put(viewId, colorView);
            AbstractAvidAdSession abstractAvidAdSession = adContainer.avidAdSession;
            if (abstractAvidAdSession != null) {
                abstractAvidAdSession.registerFriendlyObstruction(colorView);
            }
        }
    }
}
