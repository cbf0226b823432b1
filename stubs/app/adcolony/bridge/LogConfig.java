/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

/** A log level and whether it is echoed to the console. */
public class LogConfig {
    public static final LogConfig DEBUG = new LogConfig(0, false);
    public static final LogConfig INFO = new LogConfig(1, false);
    public static final LogConfig WARNING = new LogConfig(2, false);
    public static final LogConfig ERROR = new LogConfig(3, true);

    public final int level;
    public final boolean printToConsole;

    public LogConfig(int level, boolean printToConsole) {
        this.level = level;
        this.printToConsole = printToConsole;
    }
}
