/*
 * Launches a plain-text SEND intent whose text is the message's text and url joined by a space,
 * then replies to the message with a success flag.
 */
package app.adcolony.bridge;

import android.content.Intent;

import org.json.JSONObject;

import sdk.ads.core.internal.util.SdkCore;

public class SocialShareHandler implements MessageHandler {
    public final AdSession sessionManager;

    public SocialShareHandler(AdSession sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void handle(AdMessage message) {
        JSONObject result = new JSONObject();
        JSONObject data = message.data;
        // For example, text "Hi" and url "x" give "Hi x". On success the reply carries true, and
        // the session is told the share launched and then completed for ad_session_id. On failure
        // a message is shown and only the false reply is sent.
        if (AdUtils.launchIntent(new Intent("android.intent.action.SEND").setType("text/plain")
                .putExtra("android.intent.extra.TEXT", SdkCore.getString(data, "text") + " " + SdkCore.getString(data, "url")),
                true)) {
            SdkCore.putBoolean(result, "success", true);
            message.reply(result).send();
            sessionManager.notifyLaunched(SdkCore.getString(data, "ad_session_id"));
            sessionManager.notifyCompleted(SdkCore.getString(data, "ad_session_id"));
        } else {
            AdUtils.showMessage("Unable to create social post.", 0);
            SdkCore.putBoolean(result, "success", false);
            message.reply(result).send();
        }
    }
}
