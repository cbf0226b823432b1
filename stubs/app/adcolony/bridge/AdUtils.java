/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Toast;

import core.ads.api.app.util.Globals;

/** Helpers the bridge uses: colours, and intents and toasts on the current activity. */
public class AdUtils {

    /** A colour like "#RRGGBB" or "#AARRGGBB"; anything else is black. */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    public static boolean launchIntent(Intent intent) {
        return launchIntent(intent, false);
    }

    public static boolean launchIntent(Intent intent, boolean chooser) {
        Activity activity = Globals.getActivity();
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void showToast(String message, int duration) {
        Context context = Globals.getActivity();
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public static void showMessage(String message, int duration) {
        showToast(message, duration);
    }
}
