package com.alvavex.svenbenny.applib.gcm

import android.app.IntentService
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver

/**
 * A service that completes the wakeful intent handed over by [GcmBroadcastReceiver].
 */
open class GcmIntentService : IntentService {

    constructor() : super("GcmIntentService") {}

    constructor(name: String) : super(name) {}

    /**
     * Releases the wake lock taken by startWakefulService; intent is non-null for starts made by
     * the receiver.
     */
    public override fun onHandleIntent(intent: Intent?) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent!!)
    }
}
