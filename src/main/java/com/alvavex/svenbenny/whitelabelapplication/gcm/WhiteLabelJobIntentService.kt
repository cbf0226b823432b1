/*
 * The JobIntentService counterpart of WhiteLabelIntentService, handling GCM work without the
 * Localytics step. Send errors and deleted-message notices are logged. A real message has its JSON
 * "payload" parsed into GcmMessage and posted as a notification, then the library refresh is
 * requested. Before posting on Android O and later, it registers a high-importance channel derived
 * from brand_id and builds the notification on that channel. Notification ids come from a counter
 * in prefs, which is loaded in onCreate and shared with WhiteLabelIntentService through the same
 * file name.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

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

import androidx.core.app.NotificationCompat

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.gcm.GcmJobIntentService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelJobIntentService : GcmJobIntentService() {
    /**
     * Reloaded from prefs at the start of each notification, so its value between calls has no
     * effect.
     */
    var NOTIFICATION_ID: Int = 0
    /**
     * Set in onCreate, which runs before any work is handed to onHandleWork.
     */
    lateinit var prefs: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onHandleWork(intent: Intent) {
        val extras = intent.extras
        val gcm = GoogleCloudMessaging.getInstance(this)
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        val messageType = gcm.getMessageType(intent)

        // Null extras throw here, before the message type is checked.
        LogUtils.d(LOG_TAG, "onHandleIntent:" + "\nintent: " + intent.toString() + "\n\ttype: " + messageType + "\n\textras: " + extras!!.toString())

        // Work with an empty bundle skips all handling but still reaches the superclass call
        // below.
        if (!extras.isEmpty) { // has effect of unparcelling Bundle
            when (messageType) {
                GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR -> LogUtils.e(LOG_TAG, "Send error: " + extras.toString())
                GoogleCloudMessaging.MESSAGE_TYPE_DELETED -> LogUtils.e(LOG_TAG, "Deleted messages on server: " + extras.toString())
                GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE -> {
                    // extract gcm message from payload
                    sendNotification(extras)
                    LogUtils.d(LOG_TAG, "Received message: " + extras.toString())

                    // refresh the library
                    val fulfillmentService = FulfillmentService.getService()
                    if (fulfillmentService != null) {
                        fulfillmentService.requestLibraryUpdate()
                    }
                }
            }
        }

        // Called after local handling for every work item.
        super.onHandleWork(intent)
    }

    private fun sendNotification(msgBundle: Bundle) {
        // Gson returns null for a missing or empty "payload", and the method then posts nothing.
        // Malformed JSON throws JsonSyntaxException.
        val gcmMessage = Gson().fromJson(msgBundle.getString("payload"), GcmMessage::class.java) ?: return

        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationIntent = Intent(Intent.ACTION_VIEW, getNotificationUri(gcmMessage), this, WhiteLabelActivity::class.java)

        // Null when the payload lacks both text and an issue title.
        val string = getNotificationMessage(gcmMessage)

        // Without FLAG_UPDATE_CURRENT, a matching PendingIntent (same action, data and component)
        // is reused as is. Different issue URIs give separate ones.
        val contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        // brand_id with "-" replaced by "_", limited to 30 characters: "news-app" becomes
        // "news_app", and a 35-character id keeps its first 30.
        val channelId = if (resources.getString(R.string.brand_id).replace(
                        "-",
                        "_"
                ).length > 30
        ) resources.getString(R.string.brand_id).replace("-", "_").substring(
                0,
                30
        ) else resources.getString(R.string.brand_id).replace("-", "_")
        // Channels exist only from API 26. Re-creating an existing channel id keeps the settings
        // the user already has for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    channelId,
                    "Notification",
                    NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(true)
            // Android reads this pattern as a wait followed by alternating vibrate and pause
            // durations, in milliseconds.
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        // The channel id is passed on every API level. Older releases ignore it.
        val mBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(string))
                .setContentText(string)
                .setColor(resources.getColor(R.color.brand_color)).setDefaults(Notification.DEFAULT_LIGHTS or
                        Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)

        mBuilder.setContentIntent(contentIntent)

        // Counter trace: with 5 stored, this notification uses id 5 and stores 6.
        // WhiteLabelIntentService advances the same stored value.
        NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())

        val editor = prefs.edit()
        editor.putInt("notificationNumber", ++NOTIFICATION_ID)
        editor.commit()
    }

    private fun getNotificationUri(gcmMessage: GcmMessage): Uri {
        return if (gcmMessage.getIssueId() != -1L) {
            Uri.parse("internal://issue/" + gcmMessage.getIssueId())
        } else {
            Uri.parse("internal://library/open")
        }
    }

    private fun getNotificationMessage(gcmMessage: GcmMessage): String? {
        // Precedence: explicit text, then the new-issue template filled with the issue title, then
        // null.
        var message: String? = gcmMessage.message
        if (message != null) {
            return message
        } else if (gcmMessage.getIssueTitle() != null) {
            // Example: a template "%& has arrived" with title "Winter" yields "Winter has
            // arrived".
            message = resources.getString(R.string.push_new_issue_message)
            // Replaces a literal "%&amp;" with the issue title when present, and "%&" otherwise.
            if (message != null && message.contains("%&amp;")) {
                message = resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.getIssueTitle()!!)
            } else {
                message = resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.getIssueTitle()!!)
            }

            return message
        }
        return null
    }

    companion object {
        private val LOG_TAG = WhiteLabelIntentService::class.java.simpleName
        /**
         * Same file name as WhiteLabelIntentService, so both services read and write one
         * "notificationNumber" value.
         */
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
}
