/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One event or report of the engine. */
public class AdEvent {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public String message;
    public Date timestamp;
    public SdkVersionInfo versionInfo;
    public int code;
}
