/*
 * Sends analytics events to Google Analytics through one Tracker, created from the application
 * context and the stored tracking id. handleEvent maps each event's description to a single hit:
 * screen tags become screen-view hits, purchases become item hits, and the remaining descriptions
 * become event hits with the issue as action and the description as category. Several branches
 * first set the tracker's screen name to "Reading". Because the tracker keeps that name, later
 * hits without their own name carry it too. onActivityResumed swaps in a fresh tracker, and the
 * other lifecycle callbacks do nothing.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * Logs the events on Android Google Analytics.
 *
 */
class GoogleAnalyticsHandler(context: Context, private val trackingId: String) : AnalyticsHandler {
    /**
     * Replaced on each resume, so any screen name set on the previous instance is lost.
     */
    private var tracker: Tracker

    init {
        tracker = GoogleAnalytics.getInstance(context.applicationContext).newTracker(trackingId)
    }

    /**
     * @param event received from [com.alvavex.svenbenny.mibkit.events.AnalyticsEvent].
     */
    override fun handleEvent(event: AnalyticsEvent) {

        // This is tested before the screen tag, so this description is ignored even when a screen
        // tag is present.
        if ("Article Entered" == event.mEventDescription) {
            // We will create an event in case of FlurryAgent. So, we don't need the other event handler for that event
            return

        } else if (event.mScreenTag != null) {
            val screenTag = event.mScreenTag
            // The screen name stays on the tracker and is attached to later hits until another
            // name is set or the tracker is replaced.
            tracker.setScreenName(screenTag)
            tracker.send(HitBuilders.AppViewBuilder().build())

        } else if ("Item purchased" == event.mEventDescription) {
            val id = event.mParameters["issue"]
            val price = event.mParameters["price"]
            // A missing price becomes 0.0, and a string such as "4.99" parses to 4.99. A
            // non-numeric string throws NumberFormatException out of handleEvent, and no hit is
            // sent.
            val priceDouble = price?.toDouble() ?: 0.0
            val currency = event.mParameters["currency"]

            // The issue value serves as the item name, and the quantity is fixed at one.
            tracker.send(HitBuilders.ItemBuilder()
                    .setName(id)
                    .setPrice(priceDouble)
                    .setCurrencyCode(currency)
                    .setQuantity(1)
                    .build())

        } else if ("Article Viewed" == event.mEventDescription) {
            // These event branches differ only in their label key: "article", "video id" or
            // "link".
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters["article"]).build())

        } else if ("Video Played" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters
                            ["video id"]).build())

        } else if ("Video Start" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters["video id"]).build())

        } else if ("Video Complete" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters
                            ["video id"]).build())

        } else if ("Vertical Bookmarked" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters["article"]).build())

        } else if ("Link Area" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters["link"]).build())

        } else if ("Issue Opened" == event.mEventDescription) {
            // Neither this branch nor the fallback sets a screen name, so their hits carry
            // whichever name was last set on the current tracker.
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription).build())

        } else {
            // Unrecognised descriptions keep their own text as the category and use the article
            // parameter as the label.
            tracker.send(HitBuilders.EventBuilder()
                    .setAction(event.mParameters["issue"])
                    .setCategory(event.mEventDescription)
                    .setLabel(event.mParameters
                            ["article"]).build())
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
        // Uses the activity's application context, like the constructor, together with the same
        // trackingId.
        tracker = GoogleAnalytics.getInstance(activity.applicationContext).newTracker(trackingId)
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
