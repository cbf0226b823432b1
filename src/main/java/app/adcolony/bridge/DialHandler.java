/*
 * Handles a message asking to open the phone dialer. It builds a tel: URI from the message data,
 * tries to launch the dial intent, and replies with a success flag.
 */
package app.adcolony.bridge;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import app.core.util.CoreHelper;
import app.io.paths.StringHelper;

public class DialHandler implements MessageHandler {
    public final AdSession session;

    public DialHandler(AdSession session) {
        super();
        this.session = session;
    }

    @Override
    public void handle(final AdMessage message) {
        JSONObject response = new JSONObject();
        JSONObject data = message.data;
        // For example, a phone_number of 5551234 becomes the URI tel:5551234. The boolean returned
        // by launchIntent picks the branch.
        if (DeviceUtil.launchIntent(new Intent("android.intent.action.DIAL")
                .setData(Uri.parse(StringHelper.newBuilder("tel:").append(CoreHelper.getString(data, "phone_number")).toString())))) {
            CoreHelper.putBoolean(response, "success", true);
            message.reply(response).send();
            // The reply goes out before the session is told of the click and of leaving the app.
            // Both calls are keyed by the ad_session_id in the message.
            session.onClick(CoreHelper.getString(data, "ad_session_id"));
            session.onLeaveApplication(CoreHelper.getString(data, "ad_session_id"));
        } else {
            DeviceUtil.showToast("Failed to dial number.", 0);
            CoreHelper.putBoolean(response, "success", false);
            message.reply(response).send();
        }
    }
}
