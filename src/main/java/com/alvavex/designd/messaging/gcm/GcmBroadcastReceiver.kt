/*
 * Saves a non-empty registration id from a registration callback broadcast and sends it to the
 * backend through the shared GcmManager. Every broadcast, registration callback or not, is then
 * passed on to GcmIntentService under a wake lock.
 */
package com.alvavex.designd.messaging.gcm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import androidx.legacy.content.WakefulBroadcastReceiver

class GcmBroadcastReceiver : WakefulBroadcastReceiver() {

  fun getIntentServiceName(context: Context): ComponentName {
    return ComponentName(context.packageName, GcmIntentService::class.java.name)
  }

  override fun onReceive(context: Context, intent: Intent) {
    val intentAction = intent.action
    if (intentAction != null && intentAction == ACTION_REGISTRATION_CALLBACK_INTENT && intent.extras != null) {
      val regId = intent.extras?.getString("registration_id")
      if (!TextUtils.isEmpty(regId)) {
        val gcmManager = GcmManager.instance
        if (regId != null) {
          gcmManager.storeRegistrationId(regId)
        }
        gcmManager.sendRegistrationIdToBackend()
      }
    }
    // setComponent changes the same intent and returns it, so the original action and extras go on
    // to the service.
    val intentService = intent.setComponent(getIntentServiceName(context))
    startWakefulService(context, intentService)
  }

  companion object {
    const val ACTION_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION"
  }
}
