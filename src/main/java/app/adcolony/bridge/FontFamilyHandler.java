/*
 * Applies the font_family code from a matching message to a text element, recording the code on
 * the element and setting the corresponding typeface.
 */
package app.adcolony.bridge;

import android.graphics.Typeface;

import sdk.ads.core.internal.util.SdkCore;

public class FontFamilyHandler implements MessageHandler {
    public final TextElement view;

    public FontFamilyHandler(TextElement view) {
        this.view = view;
    }

    @Override
    public void handle(AdMessage message) {
        if (view.matches(message)) {
            int fontFamily = SdkCore.getInt(message.data, "font_family");
            view.fontFamily = fontFamily;
            // Codes 0 to 3 select default, serif, sans-serif and monospace. Any other code is
            // still stored but leaves the current typeface unchanged.
            if (fontFamily == 0) {
                view.setTypeface(Typeface.DEFAULT);
            } else if (fontFamily == 1) {
                view.setTypeface(Typeface.SERIF);
            } else if (fontFamily == 2) {
                view.setTypeface(Typeface.SANS_SERIF);
            } else if (fontFamily == 3) {
                view.setTypeface(Typeface.MONOSPACE);
            }
        }
    }
}
