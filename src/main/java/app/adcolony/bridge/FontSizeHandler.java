/*
 * For messages matching its text element, reads font_size as an int, keeps it on the element and
 * passes it to setTextSize.
 */
package app.adcolony.bridge;

import sdk.ads.core.internal.util.SdkCore;

public class FontSizeHandler implements MessageHandler {
    public final TextElement view;

    public FontSizeHandler(TextElement view) {
        this.view = view;
    }

    @Override
    public void handle(AdMessage message) {
        if (view.matches(message)) {
            view.fontSize = SdkCore.getInt(message.data, "font_size");
            view.setTextSize(view.fontSize);
        }
    }
}
