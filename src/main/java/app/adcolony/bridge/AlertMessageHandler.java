/*
 * Passes a message's "module" integer and "message" text to Logger2.log, with fixed arguments 0
 * and false.
 */
package app.adcolony.bridge;

import lib.ads.common.util.helpers.SdkHelper;

public final class AlertMessageHandler implements MessageHandler {

    @Override
    public void handle(AdMessage message) {
        Logger2.log((SdkHelper.getInt(message.json, "module")), 0, SdkHelper.getString(message.json, "message"), false);
    }

}
