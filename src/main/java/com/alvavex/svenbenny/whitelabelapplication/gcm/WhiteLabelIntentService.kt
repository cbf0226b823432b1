/*
 * Handles GCM intents on the IntentService worker thread. Send errors and deleted-message notices
 * are only logged. For real messages, the JSON "payload" extra is parsed into GcmMessage and
 * posted as a notification linking to an issue or the library, then FulfillmentService is asked to
 * refresh the library. prefs is filled in onCreate and holds a running counter, so each
 * notification gets a new id. Every intent is finally passed to the superclass.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.gcm.GcmIntentService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelIntentService : GcmIntentService {
    /**
     * Reloaded from prefs at the start of each notification, so its value between calls has no
     * effect.
     */
    var NOTIFICATION_ID: Int = 0
    /**
     * Set in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    /**
     * The system creates the service through this no-argument constructor, using the class's
     * simple name as the worker name.
     */
    constructor() : this(WhiteLabelIntentService::class.java.simpleName)

    /**
     * Creates an intent service with the given name.
     *
     * @param name the name of the intent service
     */
    constructor(name: String) : super(name)

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or null extras throws here, before any logging.
        val extras = intent!!.extras
        val gcm = GoogleCloudMessaging.getInstance(this)
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        val messageType = gcm.getMessageType(intent)

        LogUtils.d(LOG_TAG, "onHandleIntent:" + "\nintent: " + intent.toString() + "\n\ttype: " + messageType + "\n\textras: " + extras!!.toString())

        if (!extras.isEmpty) { // has effect of unparcelling Bundle
            // Localytics sees the opened push only when both brand flags are true, and this
            // happens before the message type is examined.
            if (resources.getBoolean(R.bool.brand_localytics_push_enabled)
                    && resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
                Localytics.handlePushNotificationOpened(intent)
            }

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

        // Runs after local handling for every intent, including ones with empty extras.
        super.onHandleIntent(intent)
    }

    private fun sendNotification(msgBundle: Bundle) {
        // Gson returns null for a missing or empty "payload", so no notification is posted.
        // Malformed JSON throws JsonSyntaxException instead.
        val gcmMessage = Gson().fromJson(msgBundle.getString("payload"), GcmMessage::class.java) ?: return

        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationIntent = Intent(Intent.ACTION_VIEW, getNotificationUri(gcmMessage), this, WhiteLabelActivity::class.java)

        // Null when the payload has neither text nor an issue title, leaving the notification
        // without text.
        val string = getNotificationMessage(gcmMessage)

        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with the same action, data and
        // component is reused unchanged. The issue URI keeps different issues apart.
        val contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val mBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(string))
                .setContentText(string)
                .setColor(resources.getColor(R.color.brand_color)).setDefaults(Notification.DEFAULT_LIGHTS or
                        Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)

        mBuilder.setContentIntent(contentIntent)

        // Counter trace: the first notification uses id 0 and stores 1, the next uses 1 and stores
        // 2. Earlier notifications therefore stay visible instead of being replaced.
        NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())

        val editor = prefs.edit()
        editor.putInt("notificationNumber", ++NOTIFICATION_ID)
        // commit writes synchronously, which is acceptable here because this runs on the worker
        // thread.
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
        // Precedence: explicit message text first, then the new-issue template filled with the
        // title, then null.
        var message: String? = gcmMessage.message
        if (message != null) {
            return message
        } else if (gcmMessage.getIssueTitle() != null) {
            // Example: a template "New issue %& is out" with title "Spring" yields "New issue
            // Spring is out".
            message = resources.getString(R.string.push_new_issue_message)
            // Replaces a literal "%&amp;" with the issue title when the template holds one, and
            // "%&" otherwise.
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
         * The job service uses this same file name, so both services share one notification
         * counter.
         */
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
}
