/*
 * Handles a successful pending dynamic-link lookup by reading the utm_source, utm_medium and
 * utm_campaign query parameters from the link and sending them to Firebase Analytics as two
 * events. A null result does nothing, not even the debug log. Empty or missing parameters are left
 * out of the bundle, so both events can be logged with an empty bundle.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.alvavex.svenbenny.mibkit.utils.LogUtils

object DynamicLinkSuccessListener : OnSuccessListener<PendingDynamicLinkData> {
    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {

        // Get deep link from result (may be null if no link is found)
        if (pendingDynamicLinkData != null) {

            val deepLink: Uri? = pendingDynamicLinkData.link
            var campaign: String
            var source: String
            var medium: String

            try {
                // A null link or an absent parameter becomes an empty string through orEmpty. For
                // example, a link with only ?utm_source=x gives source "x", with medium and
                // campaign empty.
                source = deepLink?.getQueryParameter("utm_source").orEmpty()
                medium = deepLink?.getQueryParameter("utm_medium").orEmpty()
                campaign = deepLink?.getQueryParameter("utm_campaign").orEmpty()

                val bundle = Bundle()

                if (source.isNotEmpty()) {
                    bundle.putString("source", source)
                }

                if (medium.isNotEmpty()) {
                    bundle.putString("medium", medium)
                }

                if (campaign.isNotEmpty()) {
                    bundle.putString("campaign", campaign)
                }

                // Both event names are sent the same bundle.
                WhiteLabelActivity.firebaseAnalytics.logEvent("campaign_details", bundle)
                WhiteLabelActivity.firebaseAnalytics.logEvent("app_open", bundle)

            } catch (e: Exception) {
                // Any exception in the block, such as getQueryParameter on a non-hierarchical URI,
                // skips both events, but the debug log below still runs.
                LogUtils.e(WhiteLabelActivity.LOG_TAG, "Parameters not defined")
            }

            LogUtils.d(WhiteLabelActivity.LOG_TAG, "getDynamicLink:onSuccess")
        }
    }
}
