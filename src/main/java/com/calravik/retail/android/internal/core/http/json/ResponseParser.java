// Stand-in for a missing part of the bundled location SDK (com.calravik), kept in src/main/java
// because it implements or calls the SDK code here (stubs/ may not depend on it): parses the SDK
// server's answers: {"success": bool, "message": .., "code": .., "result": {..}} (org.json).
package com.calravik.retail.android.internal.core.http.json;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.NotificationTrigger;
import com.calravik.retail.android.internal.settings.ConfigSnapshot;
import com.calravik.retail.android.internal.settings.CredentialState;
import com.calravik.retail.android.internal.settings.TypedCredentialState;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the SDK server's JSON answers into credential-state objects using org.json. Both public
 * entry points go through parse, which turns unreadable text into ParseException, and then read
 * success, message and code. success is false when absent, and optional fields become empty
 * observables rather than nulls. parseTypedCredentialState also builds a ConfigSnapshot from the
 * result object: geofences with their triggers, beacons, and scalar settings. The class holds no
 * state and cannot be instantiated.
 */
public final class ResponseParser {
    /** The result type of the storeEventsAndLoadNotifications answer. */
    public static final Type responseType = ConfigSnapshot.class;

    private ResponseParser() {
    }

    public static CredentialState parseCredentialState(String body) throws ParseException {
        JSONObject json = parse(body);
        return new CredentialState(json.optBoolean("success", false), optString(json, "message"), optString(json, "code"));
    }

    public static TypedCredentialState<ConfigSnapshot> parseTypedCredentialState(String body, Type type) throws ParseException {
        JSONObject json = parse(body);
        Observable<ConfigSnapshot> value = Observables.empty();
        JSONObject result = json.optJSONObject("result");
        // Either a missing or non-object result or a type other than ConfigSnapshot.class keeps
        // value as the empty observable made above, while success, message and code are still
        // read.
        if (result != null && type == ConfigSnapshot.class) {
            value = new MutableObservable<>(parseConfig(result));
        }
        return new TypedCredentialState<>(json.optBoolean("success", false), value,
                optString(json, "message"), optString(json, "code"));
    }

    private static JSONObject parse(String body) throws ParseException {
        try {
            return new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            throw new ParseException("Invalid server answer", e);
        }
    }

    private static ConfigSnapshot parseConfig(JSONObject result) {
        List<GeofenceNotification> geofences = new ArrayList<>();
        JSONArray array = result.optJSONArray("geofences");
        // The null check sits in the loop condition, so a missing geofences key yields an empty
        // list, never an empty observable; entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject geofence = array.optJSONObject(i);
            if (geofence == null) {
                continue;
            }
            List<NotificationTrigger> triggers = new ArrayList<>();
            JSONArray triggerArray = geofence.optJSONArray("triggers");
            for (int j = 0; triggerArray != null && j < triggerArray.length(); j++) {
                JSONObject trigger = triggerArray.optJSONObject(j);
                if (trigger != null) {
                    // Missing fields fall back rather than fail: a trigger {"id":"t1"} with no
                    // delay becomes a NotificationTrigger with id t1 and delay 0.
                    triggers.add(new NotificationTrigger(trigger.optString("id"), trigger.optDouble("delay", 0)));
                }
            }
            geofences.add(new GeofenceNotification(geofence.optString("id"), triggers));
        }
        Observable<List<BeaconNotification>> beacons = Observables.empty();
        JSONArray beaconArray = result.optJSONArray("beacons");
        // Unlike geofences, beacons keep absence apart from emptiness: no key gives an empty
        // observable, while "beacons": [] gives an observable holding an empty list.
        if (beaconArray != null) {
            List<BeaconNotification> list = new ArrayList<>();
            for (int i = 0; i < beaconArray.length(); i++) {
                JSONObject beacon = beaconArray.optJSONObject(i);
                if (beacon != null) {
                    list.add(new BeaconNotification(beacon.optString("id")));
                }
            }
            beacons = new MutableObservable<>(list);
        }
        return new ConfigSnapshot(geofences, optInt(result, "maxRetries"), beacons, optLong(result, "lastUpdateTime"),
                optString(result, "token"), optInt(result, "batchSize"), optInt(result, "interval"),
                result.has("enabled") ? new MutableObservable<>(result.optBoolean("enabled")) : Observables.<Boolean>empty());
    }

    private static Observable<String> optString(JSONObject json, String key) {
        // A missing key and an explicit JSON null both give an empty observable, so a message of
        // null reads as absent.
        return json.has(key) && !json.isNull(key) ? new MutableObservable<>(json.optString(key)) : Observables.<String>empty();
    }

    private static Observable<Integer> optInt(JSONObject json, String key) {
        return json.has(key) ? new MutableObservable<>(json.optInt(key)) : Observables.<Integer>empty();
    }

    private static Observable<Long> optLong(JSONObject json, String key) {
        return json.has(key) ? new MutableObservable<>(json.optLong(key)) : Observables.<Long>empty();
    }
}
