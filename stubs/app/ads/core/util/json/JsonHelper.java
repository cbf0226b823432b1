/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.ads.core.util.json;

import org.json.JSONObject;

import sdk.ads.core.internal.util.SdkCore;

/** The engine's JSON helpers under another name (see SdkCore); declared here for Kotlin callers. */
public class JsonHelper extends SdkCore {
    public static boolean putBoolean(JSONObject json, String key, boolean value) {
        return SdkCore.putBoolean(json, key, value);
    }

    public static Object getValue(JSONObject json, String key) {
        return SdkCore.getValue(json, key);
    }
}
