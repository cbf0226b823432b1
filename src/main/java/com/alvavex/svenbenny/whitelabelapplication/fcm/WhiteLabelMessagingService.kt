/*
 * Turns incoming Firebase data messages into system notifications and reacts to token refreshes.
 * onMessageReceived decides whether the app or Localytics handles a message and then asks
 * FulfillmentService for a library update. sendNotification rebuilds JSON from the data map and
 * reads its "payload" object into a GcmMessage. From that message, getNotificationUri and
 * getNotificationMessage supply the tap target and the text. Notification ids come from a counter
 * kept in the prefs opened in onCreate, so onCreate must run before any message is handled.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.gcm.GcmMessage

import org.json.JSONException
import org.json.JSONObject

class WhiteLabelMessagingService : FirebaseMessagingService() {
    /**
     * Holds the id of the most recent notification and is reloaded from prefs on each post, so the
     * in-memory value alone is not the source of truth.
     */
    var NOTIFICATION_ID: Int = 0

    lateinit var prefs: SharedPreferences

    companion object {
        private val LOG_TAG: String = WhiteLabelMessagingService::class.java.simpleName
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }

    /**
     * A null map gives an empty Bundle, and each entry is copied as a string extra under its own
     * key.
     */
    private fun convertMap(map: Map<String, String>?): Bundle {
        val b = Bundle(map?.size ?: 0)
        for ((key, value) in map ?: emptyMap()) {
            b.putString(key, value)
        }
        return b
    }

    /**
     * An explicit message always takes precedence; otherwise the brand string with the issue title
     * inserted is used, and the result is null when the message has neither.
     */
    private fun getNotificationMessage(gcmMessage: GcmMessage?): String? {
        var message: String? = null
        if (gcmMessage == null) {
            // nothing to do here
            return message
        }

        if (gcmMessage.message != null) {
            message = gcmMessage.message
        } else {
            // the issue title has to be inserted into the string
            if (gcmMessage.getIssueTitle() != null) {
                // The resource text may hold the placeholder as the escaped "%&amp;" or the raw
                // "%&", so both forms are checked before the issue title is inserted.
                if (resources.getString(R.string.push_new_issue_message).contains("%&amp;")) {
                    message = resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.getIssueTitle()!!)
                } else {
                    message = resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.getIssueTitle()!!)
                }
            }
        }

        return message
    }

    private fun getNotificationUri(gcmMessage: GcmMessage?): Uri {
        if (gcmMessage != null && gcmMessage.getIssueId() != -1L) {
            return Uri.parse("internal://issue/" + gcmMessage.getIssueId())
        } else {
            // simply forward to the library
            return Uri.parse("internal://library/open")
        }
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        var jsonObject: JSONObject? = null
        try {
            val map = remoteMessage.data

            // Map.toString renders the data as "{payload={...}}", and swapping every "=" for ":"
            // gives text JSONObject can parse. A value that itself contains "=" is changed too.
            val jsonString = map.toString()
            val correctJsonString = jsonString.replace("=", ":")
            val jsonObj = JSONObject(correctJsonString)
            jsonObject = jsonObj.getJSONObject("payload")
        } catch (e: JSONException) {
            // On a parse error jsonObject stays null, its toString is "null", and Gson returns
            // null for that, so no notification is posted.
            e.printStackTrace()
        }

        val gson = Gson()
        val m = gson.fromJson(jsonObject.toString(), GcmMessage::class.java)
        if (m != null) {
            // create a notification
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // the channel id is the brand id, limited to 30 characters
            var brandId = resources.getString(R.string.brand_id)
            // Hyphens become underscores before the length check. A 36-character id such as
            // "abcd-...-wxyz" is cut to its first 30 characters after the replacement.
            if (brandId.replace("-", "_").length > 30) {
                brandId = brandId.replace("-", "_").substring(0, 30)
            } else {
                brandId = brandId.replace("-", "_")
            }

            // notification channels exist only on API 26 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so this
                // runs safely on every message.
                val notificationChannel = NotificationChannel(brandId, "Notification", NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.enableVibration(true)
                notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

                notificationManager.createNotificationChannel(notificationChannel)
            }

            // content
            val content = getNotificationUri(m)
            val message = getNotificationMessage(m)

            // The URI selects the issue or library screen, and the extra lets WhiteLabelActivity
            // recognise that it was opened from a notification tap.
            val intent = Intent(Intent.ACTION_VIEW, content, this, WhiteLabelActivity::class.java)
            intent.putExtra("ISNOTIFICATIONCLICK",true)
            val notifyIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val mBuilder = NotificationCompat.Builder(this, brandId)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(resources.getString(R.string.brand_app_name))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setColor(resources.getColor(R.color.brand_color))
                    .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)

            mBuilder.setContentIntent(notifyIntent)

            // Using a stored counter gives each notification its own id, so a new one does not
            // replace one still shown.
            NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build())

            // increment the notification ID and save the updated value
            val editor = prefs.edit()
            NOTIFICATION_ID++
            editor.putInt("notificationNumber", NOTIFICATION_ID)
            // commit writes synchronously, so the next message reads the incremented value even if
            // the service is stopped right after.
            editor.commit()
        }
    }

    override fun onCreate(){
        super.onCreate()

        // prefs is lateinit, and sendNotification depends on this assignment having happened
        // first.
        prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        message.from

        // Check if message contains a data payload.
        if (message.data.isNotEmpty()) {

            // Localytics gets the first chance only when both brand flags are on. Its own messages
            // are consumed there, and every other message becomes a notification.
            if (resources.getBoolean(R.bool.brand_localytics_key_enabled)
                && resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)){
                val isLocalyticsMessage = Localytics.handleFirebaseMessage(message.data)
                if (!isLocalyticsMessage){
                    sendNotification(message)
                }
            } else {
                sendNotification(message)
            }

            LogUtils.d(LOG_TAG, "Received message: " + message.toString())
            // The library update runs for every non-empty data message, whoever displayed it. It
            // is skipped when no FulfillmentService instance exists.
            val fulfillmentService = FulfillmentService.service
            fulfillmentService?.requestLibraryUpdate()
        }
    }

    /**
     * Called when the FCM registration token is updated.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is passed to Localytics only when both brand flags are set and the token is
        // non-empty.
        if (resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)
            && resources.getBoolean(R.bool.brand_localytics_key_enabled) && !TextUtils.isEmpty(token)){
            Localytics.setPushRegistrationId(token)
        }

        FcmManager.instance!!.mRegID = token

        LogUtils.d(LOG_TAG, "Refreshed token: " + FcmManager.instance!!.mRegID!!)

        // Store the token and send it to the app server.
        if (!TextUtils.isEmpty(token)) {
            // The token is stored before it is sent, so the backend upload works from the saved
            // value.
            FcmManager.instance!!.storeRegistrationId(token)
            FcmManager.instance!!.sendRegistrationIdToBackend()
        }
    }
}
