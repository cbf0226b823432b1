/*
 * Builds a fatal report event from a JSON object. The object is kept as the report's json, and its
 * message and millisecond timestamp are read from it. Every report gets fixed version info and
 * code -1.
 */
package app.adcolony.bridge;

import java.util.Date;

import org.json.JSONObject;

import app.core.util.CoreHelper;

public class FatalReport extends AdEvent {

    public static final SdkVersionInfo SDK_INFO = new SdkVersionInfo(
        "adcolony_fatal_reports",
        "3.3.3",
        "Production");
    public JSONObject json;

    public FatalReport fromJson(JSONObject params) {
        FatalReport fatal = new FatalReport();

        fatal.json = params;

        fatal.message = CoreHelper.getString(params, "message");

        // A timestamp that parses as a long is rewritten in place into the shared date format.
        // Because fatal.json is the params object itself, the caller's JSON changes too.
        try {
            Date date = new Date(Long.parseLong(CoreHelper.getString(params, "timestamp")));
            String sysTimestampStr = AdEvent.dateFormat.format(date);

            CoreHelper.putString(fatal.json, "timestamp", sysTimestampStr);

            fatal.timestamp = date;
        } catch (NumberFormatException e) { }

        fatal.versionInfo = SDK_INFO;
        fatal.code = -1;

        // If the timestamp failed to parse, the report uses the current time and the json is left
        // as it was.
        if (fatal.timestamp == null) {
            fatal.timestamp = new Date(System.currentTimeMillis());
        }
        return fatal;
    }

}
