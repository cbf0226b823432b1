/*
 * Shared base for the adapter bridges: subclasses supply createAdapterInstance, and
 * parseNetworkData flattens JSON network data into a string map.
 */
package com.admarvel.android.ads.internal.mediation.adapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Base Generic Adapter Class
 * 
 */
public abstract class GenericAdapterBase {

	public GenericAdapterBase() {
		super();
	}

	/**
	 * Each top-level value is read with getString, so {"id":"7","n":3} gives id=7 and n=3; invalid
	 * JSON throws JSONException.
	 */
	public Map<String, String> parseNetworkData(String networkData) throws JSONException {
		Map<String, String> data = new HashMap<String, String>();
		JSONObject networkDataJSONObject = new JSONObject(networkData);
		Iterator<String> keys = networkDataJSONObject.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			String value = networkDataJSONObject.getString(key);
			data.put(key, value);
		}

		return data;
	}

	public abstract Object createAdapterInstance();
}
