/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.app.Activity;

/** The activity a full-screen ad is shown in; never started, as no ad is served. */
public class AdActivity extends Activity {
    public boolean ready;
}
