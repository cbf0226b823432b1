/*
 * Removes the render view named by a matching message's id from the container's two view maps,
 * then destroys it and detaches it from the container.
 */
package app.adcolony.bridge;

import android.view.View;

import sdk.ads.core.internal.util.SdkCore;

public class RenderViewRemoveHandler implements MessageHandler {
    public final AdContainer container;

    public RenderViewRemoveHandler(AdContainer container) {
        this.container = container;
    }

    @Override
    public void handle(AdMessage message) {
        if (container.matches(message)) {
            int id = SdkCore.getInt(message.data, "id");
            View view = container.views.remove(Integer.valueOf(id));
            RenderView renderView = container.renderViews.remove(Integer.valueOf(id));
            // Both maps lose the id before this check. If either lacked it, nothing is destroyed,
            // and the id is reported as unknown together with the message type.
            if (view != null && renderView != null) {
                renderView.destroy();
                container.removeView(renderView);
            } else {
                SdkCore.getController().getDiagnostics().reportUnknownId(message.type, "" + id);
            }
        }
    }
}
