/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package sdk.ads.core.internal.util;

import android.app.Activity;

import app.adcolony.bridge.AdController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's JSON helpers and globals (controller, current activity, message handlers). The
 * bridge reaches it under several names (SdkHelper, CoreHelper, CoreUtils, Globals, JsonHelper),
 * which extend this class. Getters answer a default (0, "", false, empty) for a missing key.
 */
public class SdkCore {
    public static boolean foreground;

    private static AdController sController;
    private static WeakReference<Activity> sActivity = new WeakReference<Activity>(null);
    private static final Map<String, List<Object>> sHandlers = new HashMap<String, List<Object>>();

    public static synchronized AdController getController() {
        if (sController == null) {
            sController = new AdController();
        }
        return sController;
    }

    /** The engine is never configured here. */
    public static boolean isReady() {
        return false;
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<Activity>(activity);
    }

    /** Registers a message handler for a message type; no engine sends any. */
    public static synchronized void registerHandler(String messageType, Object handler) {
        List<Object> list = sHandlers.get(messageType);
        if (list == null) {
            list = new ArrayList<Object>();
            sHandlers.put(messageType, list);
        }
        list.add(handler);
    }

    public static void addMessageListener(String messageType, Object handler) {
        registerHandler(messageType, handler);
    }

    public static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    public static Object getValue(JSONObject json, String key) {
        return json.opt(key);
    }

    public static String getString(JSONObject json, String key) {
        return json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    public static String getStringAt(JSONArray array, int index) {
        return array.optString(index);
    }

    public static boolean putString(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean putInt(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean putBoolean(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean putObject(JSONObject json, String key, JSONObject value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
