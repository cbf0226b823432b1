/*
 * Turns analytics events into Google Analytics hits sent through a tracker built from the tracking
 * id. Screen-tagged events become screen views, purchases become item hits, and other descriptions
 * become event hits with the issue as action and a per-type label. The tracker is rebuilt each
 * time an activity resumes.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class GoogleAnalyticsHandler(context: Context, val trackingId: String): AnalyticsHandler {

    /**
     * Built from the application context at construction, so events that arrive before the first
     * resume still have a tracker.
     */
    var tracker: Tracker = GoogleAnalytics.getInstance(context.applicationContext).newTracker(trackingId)


    override fun onActivityResumed(activity: Activity) {
        tracker = GoogleAnalytics.getInstance(activity.applicationContext).newTracker(trackingId)
    }

    override fun handleEvent(event: AnalyticsEvent) {
        // Article Entered events send no hit at all.
        if ("Article Entered" == event.mEventDescription) {
            return
        }
        // A screen tag wins over the description, so a tagged purchase is reported only as a
        // screen view.
        if (event.mScreenTag != null) {
            tracker.setScreenName(event.mScreenTag)
            tracker.send(HitBuilders.AppViewBuilder().build())
        } else if ("Item purchased" == event.mEventDescription) {
            val itemName = event.mParameters["issue"]
            val priceString = event.mParameters["price"]
            // Price stays 0.0 when absent; a string such as "4.99" parses to 4.99, while a
            // non-numeric one throws NumberFormatException out of handleEvent.
            var price = 0.0
            if (priceString != null) {
                price = java.lang.Double.parseDouble(priceString)
            }
            val currencyCode = event.mParameters["currency"]
            // Quantity is fixed at one; name and currency are null when those parameters are
            // missing.
            tracker.send(HitBuilders.ItemBuilder().setName(itemName).setPrice(price).setCurrencyCode(currencyCode).setQuantity(1L).build())
        } else if ("Article Viewed" == event.mEventDescription) {
            // Each of these four reading events sets the screen name Reading before sending, and
            // that name stays on the tracker for later hits until something changes it.
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"]).setCategory(event.mEventDescription).setLabel(event.mParameters["article"]).build())
        } else if ("Video Played" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"]).setCategory(event.mEventDescription).setLabel(event.mParameters["video id"]).build())
        } else if ("Vertical Bookmarked" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"]).setCategory(event.mEventDescription).setLabel(event.mParameters["article"]).build())
        } else if ("Link Area" == event.mEventDescription) {
            tracker.setScreenName("Reading")
            tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"]).setCategory(event.mEventDescription).setLabel(event.mParameters["link"]).build())
        } else if ("Issue Opened" == event.mEventDescription) {
            // Issue Opened hits carry no label.
            tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"]).setCategory(event.mEventDescription).build())
        } else {
            // Any other description uses the article parameter as label, like Article Viewed but
            // without setting a screen name.
            tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"]).setCategory(event.mEventDescription).setLabel(event.mParameters["article"]).build())
        }
    }

    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

    override fun onActivityStopped(activity: Activity) { }

    override fun onActivityPaused(activity: Activity) { }

    override fun onActivityDestroyed(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }


}
