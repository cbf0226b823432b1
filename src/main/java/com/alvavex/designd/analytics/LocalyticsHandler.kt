/*
 * Sends analytics events to Localytics and opens and closes a Localytics session around each
 * activity's resumed period, uploading on both edges. While resumed, fragment activities are also
 * set as the host for in-app messages, and that host is cleared on pause.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.localytics.android.Localytics
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class LocalyticsHandler(context: Context, key: String, senderId: String? = null, enablePush: Boolean = false): AnalyticsHandler {

    init {
        Localytics.integrate(context.applicationContext)
        // Push is registered only when it is enabled and a sender id is given; key and senderId
        // are not otherwise used here.
        if (enablePush and (senderId != null)) {
            Localytics.registerPush()
        }
    }

    override fun handleEvent(event: AnalyticsEvent) {
        when {
            "Article Entered" == event.mEventDescription -> {}
            // Screen tags are sent as screens without parameters; Article Entered events are
            // dropped.
            event.mScreenTag != null -> Localytics.tagScreen(event.mScreenTag)
            else -> Localytics.tagEvent(event.mEventDescription, event.mParameters)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Dismisses any message currently showing before the display activity is cleared.
        if (activity is FragmentActivity) {
            Localytics.dismissCurrentInAppMessage()
            Localytics.clearInAppMessageDisplayActivity()
        }
        Localytics.closeSession()
        Localytics.upload()
    }

    override fun onActivityResumed(activity: Activity) {
        Localytics.openSession()
        Localytics.upload()
        if (activity is FragmentActivity) {
            Localytics.setInAppMessageDisplayActivity(activity)
        }
        Localytics.handleTestMode(activity.intent)
    }

    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

    override fun onActivityStopped(activity: Activity) { }

    override fun onActivityDestroyed(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }


}
