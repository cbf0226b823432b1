package com.alvavex.svenbenny.whitelabelapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.localytics.android.ReferralReceiver

/**
 * A [BroadcastReceiver] that saves campaign install referrers and forwards the referrer to Localytics.
 * */
class InstallReferrerReceiver : BroadcastReceiver() {

  /**
   * The referrer is saved only when it carries a utm_source parameter, but it is always forwarded
   * to Localytics once the action matches.
   */
  override fun onReceive(context: Context, intent: Intent?) {

    //Intent may be null.
    if (intent?.action.equals("com.android.vending.INSTALL_REFERRER")) {
      // The safe call in the action check returns null for a null intent, and equals on null is
      // false, so the intent is non-null here.
      if (intent!!.hasExtra("referrer")) {
        val savedReferral = intent.getStringExtra("referrer")

        if (savedReferral?.contains("utm_source") == true) {
          val referalIntent = intent.getStringExtra("referrer")
          referalIntent?.let {
            CampaignMeasurementPreferences.init(context)
            CampaignMeasurementPreferences.saveReferrer(it)
          }
        }
      }

      // For Localytics tracking
      localyticsReferralReceiver(context, intent)
    }
  }

  // Passes the referrer intent on to Localytics' own receiver.
  fun localyticsReferralReceiver(context: Context, intent: Intent) {
    // A new Localytics receiver is created per broadcast and given the same context and intent.
    val receiver = ReferralReceiver()
    receiver.onReceive(context, intent)
  }

}
