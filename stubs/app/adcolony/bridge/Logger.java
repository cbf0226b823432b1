/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.util.Log;

/** Writes engine log lines to the Android log; level 0 debug, 1 info, 2 warning, 3 error. */
public class Logger {
    public static final String TAG = "AdColony";
    public static final Logger QUIET_LOGGER = new Logger(0, false);

    public final int level;
    public final boolean echo;

    public Logger(int level, boolean echo) {
        this.level = level;
        this.echo = echo;
    }

    public static void log(int module, int level, String message, boolean echo) {
        String line = "[" + module + "] " + message;
        switch (level) {
            case 0:
                Log.d(TAG, line);
                break;
            case 1:
                Log.i(TAG, line);
                break;
            case 2:
                Log.w(TAG, line);
                break;
            default:
                Log.e(TAG, line);
                break;
        }
    }
}
