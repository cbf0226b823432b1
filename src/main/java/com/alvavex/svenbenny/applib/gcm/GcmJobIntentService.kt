/*
 * Job-based service that does no work beyond completing the wakeful intent it receives.
 */
package com.alvavex.svenbenny.applib.gcm

import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.legacy.content.WakefulBroadcastReceiver

open class GcmJobIntentService : JobIntentService() {

    public override fun onHandleWork(intent: Intent) {
        // Releases the wake lock that startWakefulService attached to this intent, if it carries
        // one.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)

    }
}
