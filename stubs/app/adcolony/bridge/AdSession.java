/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

/** The ad sessions of the engine; with no engine, the events are only counted. */
public class AdSession {
    public int processed;
    public int clicks;
    public int leftApplication;
    public int launched;
    public int completed;

    public void processMessage(AdMessage message) {
        processed++;
    }

    public void notifyLaunched(String adSessionId) {
        launched++;
    }

    public void notifyCompleted(String adSessionId) {
        completed++;
    }

    public void onClick(String adSessionId) {
        clicks++;
    }

    public void onClicked(String adSessionId) {
        clicks++;
    }

    public void handleAdClick(String adSessionId) {
        clicks++;
    }

    public void onLeaveApplication(String adSessionId) {
        leftApplication++;
    }

    public void onLeftApplication(String adSessionId) {
        leftApplication++;
    }

    public void handleLeaveApplication(String adSessionId) {
        leftApplication++;
    }
}
