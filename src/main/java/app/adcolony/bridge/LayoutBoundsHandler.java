/*
 * Moves and resizes a layout view from a matching message: x, y, width and height are stored on
 * the view and then applied through its layout params.
 */
package app.adcolony.bridge;

import android.widget.FrameLayout;

import org.json.JSONObject;

import sdk.ads.core.internal.util.SdkCore;

public class LayoutBoundsHandler implements MessageHandler {
    public final LayoutView layoutView;

    public LayoutBoundsHandler(LayoutView layoutView) {
        this.layoutView = layoutView;
    }

    @Override
    public void handle(AdMessage message) {
        if (layoutView.matches(message)) {
            JSONObject data = message.data;
            layoutView.x = SdkCore.getInt(data, "x");
            layoutView.y = SdkCore.getInt(data, "y");
            layoutView.width = SdkCore.getInt(data, "width");
            layoutView.height = SdkCore.getInt(data, "height");
            // The view's layout params must be FrameLayout.LayoutParams or this cast throws. x and
            // y become the left and top margins, so x=10, y=20 gives margins 10, 20, 0, 0. Setting
            // the params back makes the view lay out again.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutView.getLayoutParams();
            layoutParams.setMargins(layoutView.x, layoutView.y, 0, 0);
            layoutParams.width = layoutView.width;
            layoutParams.height = layoutView.height;
            layoutView.setLayoutParams(layoutParams);
        }
    }
}
