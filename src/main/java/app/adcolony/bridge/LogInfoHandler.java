/*
 * Logs the message text under the module number from the message data, passing 1 and true as
 * Logger's second and fourth arguments.
 */
package app.adcolony.bridge;

import org.json.JSONObject;

import sdk.ads.core.internal.util.SdkCore;

public final class LogInfoHandler implements MessageHandler {
    @Override
    public void handle(AdMessage message) {
        JSONObject messageData = message.data;
        int module = SdkCore.getInt(messageData, "module");
        String msg = SdkCore.getString(messageData, "message");
        Logger.log(module, 1, msg, true);
    }
}
