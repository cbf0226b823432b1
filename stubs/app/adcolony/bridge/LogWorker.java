/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import java.util.concurrent.ScheduledExecutorService;

/** The engine's log sender; never started here. */
public class LogWorker {
    public ScheduledExecutorService executor;
}
