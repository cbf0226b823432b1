/*
 * Turns one CrashInfo into the JSON body that sendReports posts, and returns null for a null
 * context or record or when any put fails. The record's fields go into one object, which becomes
 * the only entry of metrics[0].values, next to fixed index, environment and version keys.
 */
package com.admarvel.android.ads.internal.crash;

import android.content.Context;
import android.os.Build;

import com.admarvel.android.ads.internal.Version;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashJsonBuilder {
	/**
	 * Builds a JSON formatted object based on the crashInfo.
	 */
	public static JSONObject build(Context context, CrashInfo crashInfo) {
		JSONObject payload = null;
		JSONObject info = null;
		if (context == null) {
			return null;
		} else if (crashInfo == null) {
			return null;
		}
		payload = new JSONObject();
		info = new JSONObject();
		try {
			// timestamp
			try {
				// timestamp holds epoch milliseconds as text and is formatted in the device's
				// default time zone; a null or unparsable value becomes "NA".
				String timestampStr = crashInfo.timestamp;
				if (timestampStr != null) {
					Long timestamp = Long.parseLong(timestampStr);
					Date date = new Date(timestamp);
					// Display the date in a readable format.
					SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
					info.put("timestamp", ft.format(date));
				} else {
					info.put("timestamp", "NA");
				}
			} catch (Exception e) {
				info.put("timestamp", "NA");
			}

			// org.json's put removes the key for a null value, so unset fields are left out rather
			// than sent as null.
			info.put("partner_id", crashInfo.partnerId);
			info.put("site_id", crashInfo.siteId);
			// Fixed value, separate from sdkVersion, which is sent as supported_adnetworks.
			info.put("sdk_version", "4.0.0");
			info.put("supported_adnetworks", crashInfo.supportedAdNetworks);
			info.put("device_model", Build.MODEL);
			info.put("device_os", "Android");

			// Read when the payload is built, at upload time rather than crash time, like
			// device_model.
			int deviceOsVersion = Version.getAndroidSDKVersion();
			String deviceOsVersionStr = String.valueOf(deviceOsVersion);
			info.put("device_os_version", deviceOsVersionStr);

			info.put("device_network_type", crashInfo.networkType);
			info.put("device_screen_width", crashInfo.screenWidth);

			info.put("device_screen_height", crashInfo.screenHeight);
			info.put("device_battery_status", crashInfo.batteryStatus);
			info.put("bundle_identifier", crashInfo.bundleIdentifier);
			info.put("supported_interface_orientations", crashInfo.supportedOrientations);
			info.put("current_interface_orientation", crashInfo.currentOrientation);
			info.put("device_useragent", crashInfo.userAgent);
			info.put("ad_request_type", crashInfo.adRequestType);
			info.put("device_unique_id", crashInfo.deviceUniqueId);
			info.put("stack_trace", crashInfo.stackTrace);
			info.put("adresponse", crashInfo.adResponse);

			payload.put("index", "admarvel_android_sdk");
			payload.put("environment", "production");
			payload.put("version", "4.0.0");
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(info);

			JSONArray metricsArray = new JSONArray();
			JSONObject metricsObj = new JSONObject();
			metricsObj.put("type", "crash_report");
			metricsObj.put("values", jsonArray);
			metricsArray.put(metricsObj);
			payload.put("metrics", metricsArray);

		} catch (Exception e) {
			return null;
		}
		return payload;
	}
}
