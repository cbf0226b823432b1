/*
 * Forwards analytics events to Flurry and ties Flurry sessions to activity start and stop.
 * Construction configures the agent with the key and opens a session on the passed context
 * straight away; after that, each started activity opens a session and each stopped one ends it.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class FlurryHandler(context: Context, val key: String): AnalyticsHandler {


    init {
        FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(context, key)
        FlurryAgent.onStartSession(context)
    }

    override fun handleEvent(event: AnalyticsEvent) {
        // An Article Entered event starts a timed Flurry event named Article Viewed; a later
        // Article Viewed event carrying a duration parameter ends it by that name.
        when {
            "Article Entered" == event.mEventDescription -> FlurryAgent.logEvent("Article Viewed", event.mParameters, true)
            "Article Viewed" == event.mEventDescription && event.mParameters.containsKey("duration") -> FlurryAgent.endTimedEvent(event.mEventDescription)
            else -> {
                // Screen-tagged events log only the tag, without parameters.
                event.mScreenTag?.let {
                    FlurryAgent.logEvent(it)
                } ?: FlurryAgent.logEvent(event.mEventDescription, event.mParameters)
            }
        }
    }


    override fun onActivityStarted(activity: Activity) {
        FlurryAgent.onStartSession(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        FlurryAgent.onEndSession(activity)
    }

    override fun onActivityPaused(activity: Activity) { }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

    override fun onActivityResumed(activity: Activity) { }

    override fun onActivityDestroyed(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
}
