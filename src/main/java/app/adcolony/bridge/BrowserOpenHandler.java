/*
 * Answers a bridge message by opening its url through a VIEW intent and replying with a success
 * flag. On success it also tells the host session of an ad click and of leaving the application.
 */
package app.adcolony.bridge;

import android.content.Intent;
import android.net.Uri;

import app.core.util.CoreUtils;
import org.json.JSONObject;

public class BrowserOpenHandler implements MessageHandler {
    public final AdSession host;

    public BrowserOpenHandler(AdSession adSession) {
        this.host = adSession;
    }

    @Override
    public void handle(AdMessage adMessage) {
        JSONObject jSONObject = new JSONObject();
        JSONObject payload = adMessage.payload;
        String url = CoreUtils.getString(payload, "url");
        if (url.startsWith("browser")) {
            url = url.replaceFirst("browser", "http");
        }
        if (url.startsWith("safari")) {
            url = url.replaceFirst("safari", "http");
        }
        Intent data = new Intent("android.intent.action.VIEW", Uri.parse(url));
        if (AdUtils.launchIntent(data)) {
            CoreUtils.putBoolean(jSONObject, "success", true);
            adMessage.createReply(jSONObject).send();
            // The reply goes out before these host callbacks, and both callbacks use the payload's
            // ad_session_id.
            this.host.handleAdClick(CoreUtils.getString(payload, "ad_session_id"));
            this.host.handleLeaveApplication(CoreUtils.getString(payload, "ad_session_id"));
            return;
        }
        AdUtils.showToast("Failed to launch browser.", 0);
        CoreUtils.putBoolean(jSONObject, "success", false);
        adMessage.createReply(jSONObject).send();
    }
}
