package com.alvavex.svenbenny.applib.gcm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.legacy.content.WakefulBroadcastReceiver
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fcm.FcmManager

/**
 * Relays push intents to a wakeful service and forwards new registration ids to the FCM or GCM
 * manager, as the brand flag selects.
 */
open class GcmBroadcastReceiver : WakefulBroadcastReceiver() {

    open fun getIntentServiceName(context: Context): ComponentName {
        // From API level O the job-based service is chosen, since background IntentService starts
        // are restricted there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName(context.packageName, GcmJobIntentService::class.java.name)
        } else {
            ComponentName(context.packageName, GcmIntentService::class.java.name)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Registration callback
        val action = intent.action
        if (action != null && action == ACTION_REGISTRATION_CALLBACK_INTENT && intent.extras != null) {
            val extras = intent.extras!!

            val newId = extras.getString("registration_id")

            // A missing or empty registration_id extra skips storing and sending, so a stored id
            // is never overwritten with nothing.
            if (!TextUtils.isEmpty(newId)) {
                val regID = newId
                // Store the new registration id and send it to the backend
                if (context.resources.getBoolean(R.bool.brand_firebase_push_enabled)) {
                    val fcmManager = FcmManager.getInstance()
                    fcmManager!!.storeRegistrationId(regID)
                    fcmManager.sendRegistrationIdToBackend()
                } else {
                    val manager = GcmManager.instance
                    manager!!.storeRegistrationId(regID)
                    manager.sendRegistrationIdToBackend()
                }
            }
        }

        // Start the service unless the message carries the "ll" extra
        if (intent.extras != null && intent.extras!!.containsKey("ll")) {

        } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only below API level O is a wakeful service started, and an intent carrying the "ll"
            // extra never starts one.
            startWakefulService(context, intent.setComponent(getIntentServiceName(context)))
        }
    }

    companion object {
        /** An intent with this as its action will be triggered by the Google Play Services
         * when it finishes registering for GCM.
         */
        const val ACTION_REGISTRATION_CALLBACK_INTENT =
                "com.google.android.c2dm.intent.REGISTRATION"
    }
}
