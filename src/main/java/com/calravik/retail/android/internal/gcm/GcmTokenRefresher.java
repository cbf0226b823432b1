/*
 * Renews the push token and moves its topic subscription to a new topic name. refreshToken checks
 * that Play Services is present and reads the sender id from the bundled google-services.json. It
 * then unsubscribes the previously stored token from its old topic, requests a fresh token,
 * subscribes that token, and saves it in Preferences. A missing piece stops the refresh after
 * logging, and exceptions during the exchange are logged rather than thrown.
 */
package com.calravik.retail.android.internal.gcm;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.Observable2;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmTokenRefresher implements GcmTokenHandler {
	public final Context context;
	public Preferences store;

	public GcmTokenRefresher(Context context, Preferences store) {
		this.context = context;
		this.store = store;
	}

	@Override
	public final void refreshToken(String web) {
		if (!isPlayServicesAvailable()) {
			return;
		}

		// Read before the new token is fetched, because the unsubscribe step needs the previous
		// token and topic.
		Observable2<String> oldWeb = store.getTopic();
		Observable2<String> oldToken = store.getToken();

		try {
			String senderId = getSenderId();

			if (senderId == null) {
				return;
			}

			unsubscribeTopic(oldToken, oldWeb);
			String token = InstanceID.getInstance(context).getToken(senderId, "GCM", null);
			subscribeTopic(token, web);

			// Saved only after the subscription succeeds; an exception earlier in the exchange
			// leaves the old token stored.
			store.setToken(token);

		} catch (Exception e) {
			Logger2.logError(context, "Acme/Gcm", "Failed to complete gcm token refresh.", e);
		}
	}

	private void unsubscribeTopic(Observable2<String> oldToken, Observable2<String> oldWeb) throws IOException {
		GcmPubSub subscriptions = GcmPubSub.getInstance(context);

		// There is nothing to undo when either stored value is missing, as on a first run.
		if (oldToken.isEmpty() || oldWeb.isEmpty()) {
			return;
		}

		subscriptions.unsubscribe(oldToken.get(), "/topics/" + oldWeb.get());
	}

	private void subscribeTopic(String token, String web) throws IOException {
		GcmPubSub subscriptions = GcmPubSub.getInstance(context);
		// The topic is the web value followed by "_android".
		subscriptions.subscribe(token, "/topics/" + web + "_android", null);
	}

	private boolean isPlayServicesAvailable() {
		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			Logger2.log(context, "Acme/Gcm", "Unable to find Google Play Services, make sure you are using the latest version. Quicksync is now " +
					"disabled.");
			return false;
		}
		return true;
	}

	/**
	 * Returns the project number from the project_info object, or null after logging when the file
	 * is missing, unreadable or not the expected JSON.
	 */
	private String getSenderId() {
		AssetManager assets = context.getAssets();
		try {
			byte[] fileBytes = readConfigFile(assets);
			String service = new String(fileBytes, "UTF-8");
			final JSONObject projectInfo = new JSONObject(service).getJSONObject("project_info");
			return projectInfo.getString("project_number");
		} catch (FileNotFoundException f) {
			Logger2.log(context, "Acme/Gcm", "No config file found for GCM. QuickSync disabled");
			return null;
		} catch (JSONException j) {
			Logger2.logError(context, "Acme/Gcm", "Invalid JSON format in google services config file.", j);
			return null;
		} catch (IOException i) {
			Logger2.logError(context, "Acme/Gcm", "Failed to read google services config file.", i);
			return null;
		} catch (Exception e) {
			Logger2.logError(context, "Acme/Gcm", "Unhandled exception in getting sender id for quicksync.", e);
			return null;
		}
	}

	public static byte[] readConfigFile(AssetManager assets) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream is = assets.open("google-services.json");
		try {
			byte[] buf = new byte[512];
			int read;
			// Copies the whole asset in 512-byte chunks until read signals the end of the stream
			// with -1.
			while ((read = is.read(buf)) >= 0) {
				os.write(buf, 0, read);
			}
		} finally {
			// A failure to close is ignored, so it cannot mask the bytes already read or an
			// earlier exception.
			try {
				is.close();
			} catch (IOException e) {
				// Do nothing.
			}
		}
		return os.toByteArray();
	}
}
