/*
 * Handles a vibrate message: it checks that the app's declared permissions include VIBRATE,
 * vibrates for the requested length, and replies with a success flag that is false when the
 * permission is absent or the system call throws.
 */
package app.adcolony.bridge;

import android.app.Activity;
import android.os.Vibrator;

import app.core.util.CoreUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VibrateHandler implements MessageHandler {
    public final AdSession host;

    public VibrateHandler(AdSession adSession) {
        this.host = adSession;
    }

    @Override
    public void handle(AdMessage adMessage) {
        Activity activity = CoreUtils.getActivity();
        if (activity == null) {
            // With no current activity the handler returns without sending any reply.
            return;
        }
        // Length is in milliseconds, 500 when the payload gives none.
        int lengthMs = CoreUtils.getInt(adMessage.payload, "length_ms", 500);
        JSONObject jSONObject = new JSONObject();
        JSONArray permissions = CoreUtils.getController().getAppInfo().permissions;
        boolean hasPermission = false;
        // A plain scan of the permissions array; one matching entry is enough.
        for (int i = 0; i < permissions.length(); i++) {
            if (CoreUtils.getStringAt(permissions, i).equals("android.permission.VIBRATE")) {
                hasPermission = true;
            }
        }
        if (!hasPermission) {
            Logger2.log(0, LogConfig.WARNING.level, "No vibrate permission detected.", LogConfig.WARNING.printToConsole);
            CoreUtils.putBoolean(jSONObject, "success", false);
            adMessage.createReply(jSONObject).send();
            return;
        }
        // Any exception from looking up, casting or calling the vibrator service is turned into a
        // false reply.
        try {
            ((Vibrator) activity.getSystemService("vibrator")).vibrate(lengthMs);
            CoreUtils.putBoolean(jSONObject, "success", true);
            adMessage.createReply(jSONObject).send();
        } catch (Exception unused) {
            Logger2.log(0, LogConfig.WARNING.level, "Vibrate command failed.", LogConfig.WARNING.printToConsole);
            CoreUtils.putBoolean(jSONObject, "success", false);
            adMessage.createReply(jSONObject).send();
        }
    }
}
