/*
 * Handles a request to remove a view by its numeric id from an ad container, but only after the
 * container validates the message.
 */
package app.adcolony.bridge;

import android.view.View;

import app.core.util.CoreHelper;

public class RemoveViewHandler implements MessageHandler{

    public final AdContainer container;

    public RemoveViewHandler(AdContainer container) {
        super();
        this.container = container;
    }

    @Override
    public void handle(final AdMessage message) {
        if (container.validate(message)) {
            int id = CoreHelper.getInt(message.data, "id");
            View view = container.viewsById.remove(Integer.valueOf(id));
            AdImageView image = container.imageViews.remove(Integer.valueOf(id));
            // Both map entries are removed before this check. An id found in only one map is still
            // dropped from both and logged as failed, and only the image view is detached.
            if (view != null && image != null) {
                container.removeView(image);
            } else {
                // Nothing registered under this id: report the failed request
                CoreHelper.getController().getResponseLog().logFailure(message.type, "" + id);
            }
        }
    }
}
