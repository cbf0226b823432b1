/*
 * Takes the intents forwarded by the wakeful receiver and only releases their wake lock.
 */
package com.alvavex.designd.messaging.gcm

import android.app.IntentService
import android.content.Intent

import androidx.legacy.content.WakefulBroadcastReceiver

class GcmIntentService(name: String = "GcmIntentService") : IntentService(name) {

  override fun onHandleIntent(intent: Intent?) {
    WakefulBroadcastReceiver.completeWakefulIntent(intent)
  }

}
