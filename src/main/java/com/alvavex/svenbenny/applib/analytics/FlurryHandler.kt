package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * Logs the events on Android Flurry.
 *
 */
class FlurryHandler(context: Context, private val key: String) : AnalyticsHandler {

    init {
        // Flurry logging is switched off, and the agent is initialised with the given key before
        // the first session is started.
        FlurryAgent.Builder().withLogEnabled(false).build(context, key)

        FlurryAgent.onStartSession(context)
    }

    /**
     * @param event received from [com.alvavex.svenbenny.mibkit.events.AnalyticsEvent].
     */
    override fun handleEvent(event: AnalyticsEvent) {

        if ("Article Entered" == event.mEventDescription) {
            // Opens a timed event named "Article Viewed"; it stays open until a later "Article
            // Viewed" event that carries "duration" ends it.
            FlurryAgent.logEvent(
                    "Article Viewed", event.mParameters, true)

        } else if ("Article Viewed" == event.mEventDescription && event.mParameters.containsKey("duration")) {
            FlurryAgent.endTimedEvent(event.mEventDescription)

        } else {
            if (event.mScreenTag != null) {
                val screenTag = event.mScreenTag

                FlurryAgent.logEvent(screenTag)

            } else {
                FlurryAgent.logEvent(
                        event.mEventDescription, event.mParameters)
            }
        }
    }

    /**
     * @param activity for what this logic is.
     * @param savedInstanceState the saved instance state of the activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    /**
     * @param activity which is destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {

    }

    /**
     * @param activity which is paused.
     */
    override fun onActivityPaused(activity: Activity) {

    }

    /**
     * @param activity which is resumed.
     */
    override fun onActivityResumed(activity: Activity) {

    }

    /**
     * @param activity the activity which wants to save its instance state.
     * @param outState the save instance state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * Starting the activity means start a session.
     *
     * @param activity the activity which is started.
     */
    override fun onActivityStarted(activity: Activity) {
        // Sessions follow activity start and stop, so each started activity must reach
        // onActivityStopped for its session to be closed.
        FlurryAgent.onStartSession(activity)
    }

    /**
     * Ending the activity means to end that session.
     *
     * @param activity the activity which is stopped.
     */
    override fun onActivityStopped(activity: Activity) {
        FlurryAgent.onEndSession(activity)
    }
}
