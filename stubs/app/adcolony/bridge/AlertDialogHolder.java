/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.app.AlertDialog;

/** The alert an ad asked for, and a message waiting to be shown as one. */
public class AlertDialogHolder {
    public AlertDialog dialog;
    public AdMessage pendingMessage;
    public AdMessage shownMessage;

    /** With no engine to answer the alert, the message is only kept. */
    public void show(AdMessage message) {
        shownMessage = message;
    }
}
