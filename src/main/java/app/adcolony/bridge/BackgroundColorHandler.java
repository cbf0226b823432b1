/*
 * When a message matches its text element, stores the message's background_color string on the
 * element and applies it as the parsed color.
 */
package app.adcolony.bridge;

import sdk.ads.core.internal.util.SdkCore;

public class BackgroundColorHandler implements MessageHandler {
    public final TextElement view;

    public BackgroundColorHandler(TextElement view) {
        this.view = view;
    }

    @Override
    public void handle(AdMessage message) {
        if (view.matches(message)) {
            view.backgroundColor = SdkCore.getString(message.data, "background_color");
            view.setBackgroundColor(AdUtils.parseColor(view.backgroundColor));
        }
    }
}
