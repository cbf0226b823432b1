/*
 * Forwards analytics events to Adobe Mobile Analytics as tracked states and ties Adobe lifecycle
 * collection to activity pause and resume. The constructor gives the Adobe config its context
 * before any tracking happens. handleEvent copies the event parameters into context data and picks
 * the state name from the screen tag, the "article" parameter or the description, in that order.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

import java.util.Hashtable

/**
 * OmnitureUpdateHandler class is used to track the particular analytics.
 */
class OmnitureUpdateHandler(context: Context) : AnalyticsHandler {

    init {
        Config.setContext(context)
        Config.setDebugLogging(false)
    }

    /**
     * Tracks the given event as an Adobe Analytics state.
     * @param event get event from the list.
     */
    override fun handleEvent(event: AnalyticsEvent) {

        // "Article Viewed" is skipped here, while FirebaseAnalyticsHandler logs it.
        if ("Article Viewed" == event.mEventDescription)
            return

        val contextData = Hashtable<String, Any>()
        for ((key, value) in event.mParameters)
            contextData[key] = value

        // Screen-tagged events are tracked without the copied context data.
        if (null != event.mScreenTag) {

            Analytics.trackState(event.mScreenTag, null)
        } else if ("Article Entered" == event.mEventDescription) {

            Analytics.trackState(event.mParameters["article"], contextData)
        } else {
            Analytics.trackState(event.mEventDescription, contextData)
        }
    }


    override fun onActivityPaused(activity: Activity) {
        // Pauses lifecycle collection; onActivityResumed starts it again with the resumed
        // activity.
        Config.pauseCollectingLifecycleData()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        Config.collectLifecycleData(activity)
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

}
