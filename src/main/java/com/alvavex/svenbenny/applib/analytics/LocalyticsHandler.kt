/*
 * Sends app analytics events to the Localytics SDK and ties its sessions to the activity
 * lifecycle. The constructor integrates the SDK with the application context and can register for
 * push. handleEvent drops "Article Entered" events and sends screen-tagged events as screens and
 * all others as tagged events. Each resume opens a session and uploads, and each pause closes it
 * and uploads again.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.localytics.android.Localytics
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class LocalyticsHandler(
    context: Context,
    key: String,
    senderId: String? = null,
    enablePush: Boolean = false
) : AnalyticsHandler {

    init {
        Localytics.integrate(context.applicationContext)
        // Push registration needs both enablePush and a non-null senderId; if either is missing,
        // registration is skipped.
        if (enablePush && senderId != null) {
            Localytics.registerPush()
        }
    }

    override fun handleEvent(event: AnalyticsEvent){
        // This event is reported by OmnitureHandler as an article page state, so Localytics skips
        // it.
        if ("Article Entered" == event.mEventDescription){
            return
        }

        val screenTag = event.mScreenTag
        // An event with a screen tag is sent only as a screen; its parameters are not sent.
        if (screenTag != null){
            Localytics.tagScreen(screenTag)
        }else{
            Localytics.tagEvent(event.mEventDescription, event.mParameters)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // In-app message display is only set for FragmentActivity on resume, so it is only
        // dismissed and cleared for that type on pause.
        if (activity is FragmentActivity){
            Localytics.dismissCurrentInAppMessage()
            Localytics.clearInAppMessageDisplayActivity()
        }

        Localytics.closeSession()
        Localytics.upload()
    }

    override fun onActivityResumed(activity: Activity) {
        Localytics.openSession()
        Localytics.upload()

        if (activity is FragmentActivity){
            Localytics.setInAppMessageDisplayActivity(activity)
        }

        // The intent that launched the activity is passed to the SDK's test mode check on every
        // resume.
        Localytics.handleTestMode(activity.intent)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
