/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyRewardListener;

import org.json.JSONArray;

/**
 * The engine's controller as the bridge sees it: session state, options, dialogs, device state
 * and the diagnostics it reports unknown view ids to (reached as getDiagnostics, getResponseLog
 * or getReporter).
 */
public class AdController {

    public static class SessionState {
        public boolean active;
        public boolean needsUpdate;
        public boolean suspended;
        public boolean configured;

        public void setup(boolean fromActivity) {
            configured = true;
        }
    }

    public static class Diagnostics {
        public int reports;

        public void reportUnknownId(String messageType, String id) {
            reports++;
            Logger.log(0, 2, "Unknown id " + id + " in " + messageType, false);
        }

        public void logFailure(String messageType, String id) {
            reportUnknownId(messageType, id);
        }

        public void report(String messageType, String id) {
            reportUnknownId(messageType, id);
        }
    }

    public static class AppInfo {
        /** The permissions the app declares; none are known to the stand-in. */
        public JSONArray permissions = new JSONArray();
    }

    public final SessionState sessionState = new SessionState();
    public final AlertDialogHolder alertDialogHolder = new AlertDialogHolder();
    public final DeviceState deviceState = new DeviceState();
    public final Diagnostics diagnostics = new Diagnostics();
    public final AppInfo appInfo = new AppInfo();
    public AdColonyAppOptions options = new AdColonyAppOptions();
    public AdColonyRewardListener rewardListener;
    public AdMessage pendingMessage;
    public boolean ignoreNextResume;
    public boolean configureOnResume;

    public Diagnostics getDiagnostics() {
        return diagnostics;
    }

    public Diagnostics getResponseLog() {
        return diagnostics;
    }

    public Diagnostics getReporter() {
        return diagnostics;
    }

    public AlertDialogHolder getAlertDialogHolder() {
        return alertDialogHolder;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }
}
