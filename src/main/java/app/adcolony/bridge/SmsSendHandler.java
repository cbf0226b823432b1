/*
 * Opens the device's SMS composer for the recipients and body in a message, then replies with a
 * success flag. On success it also reports the ad session as having left the application and as
 * clicked; on failure it shows a toast instead.
 */
package app.adcolony.bridge;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import lib.ads.common.util.helpers.SdkHelper;

public class SmsSendHandler implements MessageHandler {

    public final AdSession session;

    public SmsSendHandler(AdSession session) {
        this.session = session;
    }

    @Override
    public void handle(AdMessage message) {
        JSONObject json = message.json;
        JSONObject result = new JSONObject();
        JSONArray recipients = SdkHelper.getArray(json, "recipients");
        // Recipients are joined with ';' for the smsto: URI
        String numbers = "";
        // Example: recipients ["111", "222"] yield "111;222", because the separator is added
        // before every entry except the first.
        for (int i = 0; i < recipients.length(); i++) {
            if (i != 0) {
                numbers = numbers + ";";
            }
            numbers = numbers + SdkHelper.getStringAt(recipients, i);
        }
        // launchIntent's boolean result picks the branch, and the reply is sent before the session
        // callbacks run.
        if (AppUtils.launchIntent(new Intent("android.intent.action.VIEW", Uri.parse("smsto:" + numbers))
                .putExtra("sms_body", SdkHelper.getString(json, "body")))) {
            SdkHelper.putBoolean(result, "success", true);
            message.reply(result).send();
            session.onLeftApplication(SdkHelper.getString(json, "ad_session_id"));
            session.onClicked(SdkHelper.getString(json, "ad_session_id"));
        } else {
            AppUtils.showToast("Failed to create sms.", 0);
            SdkHelper.putBoolean(result, "success", false);
            message.reply(result).send();
        }
    }

}
