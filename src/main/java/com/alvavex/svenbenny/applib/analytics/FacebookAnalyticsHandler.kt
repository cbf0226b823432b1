/*
 * Forwards analytics events to the Facebook app-events logger, turning each event description into
 * an event name and a Bundle of parameters. The constructor activates the app with the given key
 * and creates a logger for the passed activity. onActivityResumed repeats both steps for the
 * resumed activity, so later events go through a logger bound to the most recently resumed
 * activity. handleEvent takes exactly one branch per event: "Article Entered" is dropped, a screen
 * tag wins over every other description, known descriptions get their own event names, and
 * anything else is logged as "Others". The remaining lifecycle callbacks do nothing.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * Logs the events via Facebook.
 *
 */
class FacebookAnalyticsHandler(activity: Activity, appApiKey: String) : AnalyticsHandler {
    /**
     * Kept so onActivityResumed can reactivate the app with the same key the constructor used.
     */
    private var mFacebookApiKey: String = appApiKey
    /**
     * Replaced on every resume, and handleEvent always logs through whichever instance is current.
     */
    private var logger: AppEventsLogger

    init {
        AppEventsLogger.activateApp(activity.application, appApiKey)
        logger = AppEventsLogger.newLogger(activity)
    }

    /**
     * Retrieves the correct Facebook tracking from the Event and submits everything using the singleton Facebook tracker.
     *
     * @param event received from [com.alvavex.svenbenny.mibkit.events.AnalyticsEvent]
     */
    override fun handleEvent(event: AnalyticsEvent) {

        // This is checked before the screen tag, so an "Article Entered" event is dropped here
        // even when it carries a screen tag.
        if ("Article Entered" == event.mEventDescription) {
            // We will create an event in case of FlurryAgent. So, we don't need the other event handler for that event
            return

        } else if (event.mScreenTag != null) {
            val screenTag = event.mScreenTag

            // The screen tag itself becomes the event name, with no parameters, and every
            // description-based branch below is skipped for such events.
            logger.logEvent(screenTag)

        } else if ("Item purchased" == event.mEventDescription) {
            // Event names use underscores instead of spaces, so "Item purchased" becomes
            // "Item_purchased". The other named branches build their names the same way.
            val description = "Item purchased".replace(" ", "_")
            val id = event.mParameters["issue"]
            // A key absent from mParameters yields null, which is stored in the Bundle as a null
            // string rather than left out.
            val price = event.mParameters["price"]
            val currency = event.mParameters["currency"]

            val params = Bundle()
            params.putString("fb_content_id", id)
            params.putString("fb_description", price)
            params.putString("fb_currency", currency)
            params.putString("fb_content_type", "1")

            logger.logEvent(description, params)

        } else if ("Article Viewed" == event.mEventDescription) {
            val description = "Article Viewed".replace(" ", "_")
            val params = Bundle()
            // These branches share one layout: action is the issue, category is the raw
            // description with its spaces, and label comes from the branch's own key ("article",
            // "video id" or "link").
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["article"])

            logger.logEvent(description, params)

        } else if ("Video Played" == event.mEventDescription) {
            val description = "Video Played".replace(" ", "_")
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["video id"])
            logger.logEvent(description.replace(" ", "_"), params)

        } else if ("Video Start" == event.mEventDescription) {
            val description = "Video Start".replace(" ", "_")
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["video id"])
            logger.logEvent(description.replace(" ", "_"), params)

        } else if ("Video Complete" == event.mEventDescription) {
            val description = "Video Complete".replace(" ", "_")
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["video id"])
            logger.logEvent(description.replace(" ", "_"), params)

        } else if ("Vertical Bookmarked" == event.mEventDescription) {
            val description = "Vertical Bookmarked".replace(" ", "_")
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["article"])
            logger.logEvent(description, params)

        } else if ("Link Area" == event.mEventDescription) {

            val description = "Link Area".replace(" ", "_")
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["link"])
            logger.logEvent(description, params)
        } else if ("Issue Opened" == event.mEventDescription) {
            // Unlike the branches above, this one sets no label.
            val description = "Issue Opened".replace(" ", "_")
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            logger.logEvent(description, params)
        } else {
            // Any unrecognised description, such as "Share", is logged under the single name
            // "Others". The original description is kept as the category, so it can still be told
            // apart in the parameters.
            val params = Bundle()
            params.putString("action", event.mParameters["issue"])
            params.putString("category", event.mEventDescription)
            params.putString("label", event.mParameters["article"])
            logger.logEvent("Others", params)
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
        // Activation runs again with the stored key, and a new logger is built from the resumed
        // activity. Events handled after this go to the new logger.
        AppEventsLogger.activateApp(activity.application, mFacebookApiKey)
        logger = AppEventsLogger.newLogger(activity)
    }

    /**
     * @param activity the activity which wants to save its instance state.
     * @param outState the save instance state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * @param activity the activity which is started.
     */
    override fun onActivityStarted(activity: Activity) {

    }

    /**
     * @param activity the activity which is stopped.
     */
    override fun onActivityStopped(activity: Activity) {

    }
}
