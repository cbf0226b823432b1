/*
 * Sends the app's analytics events to Firebase Analytics, choosing what to send by the event's
 * description text. handleEvent drops some events, turns screen-tagged events into current-screen
 * updates, and maps each known description to a named event with a parameter bundle; any other
 * description is logged as "Others". The FirebaseAnalytics instance is fetched at construction and
 * fetched again on every activity resume. Screen updates always use the activity passed to the
 * constructor, because onActivityResumed only replaces the analytics instance and never this
 * activity. The other lifecycle callbacks do nothing.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * This implementation of AnalyticsHandler sends data to Firebase analytics.
 */
class FirebaseAnalyticsHandler(internal var activity: Activity) : AnalyticsHandler {

    /**
     * Nullable, but set in init before any other call, so the `!!` uses in handleEvent rely on
     * construction having run.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    init {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    /**
     * Handles the AnalyticsEvent events.
     * @param event get the event to be handled.
     */
    override fun handleEvent(event: AnalyticsEvent) {
        // "Article Entered" events are ignored here; OmnitureUpdateHandler tracks them instead, as
        // a state named after the article.
        if ("Article Entered" == event.mEventDescription)
            return

        // A screen tag takes priority over the description: a tagged event only sets the current
        // screen and logs no event, whatever its description says.
        if (null != event.mScreenTag) {
            mFirebaseAnalytics!!.setCurrentScreen(activity, event.mScreenTag, null)
            return
        }


        // Event names have their spaces replaced with underscores, so "Item purchased" is logged
        // as "Item_purchased". The item name is taken from the "issue" parameter, and price and
        // currency are passed on as strings; a missing map key gives null, which is stored in the
        // bundle as null.
        if ("Item purchased" == event.mEventDescription) {
            val eventName = "Item purchased".replace(" ", "_")
            val itemName = event.mParameters["issue"]
            val price = event.mParameters["price"]
            val currency = event.mParameters["currency"]
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
            bundle.putString(FirebaseAnalytics.Param.PRICE, price)
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
            // Each purchase event counts as exactly one item.
            bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1") // A String that represents the quantity of items
            mFirebaseAnalytics!!.logEvent(eventName, bundle)

        } else if ("Article Viewed" == event.mEventDescription) {

            // The viewing and video branches first set the current screen to "Reading" and then
            // log an action/category/label bundle. In it, action is the issue, category is the
            // description itself and label is the article.
            var eventName = "Article Viewed"
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)
            var bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["article"])
            mFirebaseAnalytics!!.logEvent(eventName, bundle)

        } else if ("Video Played" == event.mEventDescription) {
            // The three video events share one shape, differing only in event name. Each takes its
            // label from the "video id" parameter, e.g. "Video Played" is logged as
            // "Video_Played".
            var eventName = "Video Played"
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["video id"])
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Video Start" == event.mEventDescription) {
            var eventName = "Video Start"
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["video id"])
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Video Complete" == event.mEventDescription) {
            var eventName = "Video Complete"
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["video id"])
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Vertical Bookmarked" == event.mEventDescription) {
            // Bookmarks use the article as label, like "Article Viewed", but keep their own event
            // name "Vertical_Bookmarked".
            var eventName = "Vertical Bookmarked"
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["article"])
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Link Area" == event.mEventDescription) {
            // Link taps take their label from the "link" parameter.
            var eventName = "Link Area"
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["link"])
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Issue Download Started" == event.mEventDescription) {
            // The download and open events leave the current screen unchanged and carry only
            // action and category, with no label.
            var eventName = "Issue Download Started"
            eventName = eventName.replace(" ", "_")
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Issue Downloaded" == event.mEventDescription) {
            var eventName = "Issue Downloaded"
            eventName = eventName.replace(" ", "_")
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Issue Download Failed" == event.mEventDescription) {
            var eventName = "Issue Download Failed"
            eventName = eventName.replace(" ", "_")
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else if ("Issue Opened" == event.mEventDescription) {
            var eventName = "Issue Opened"
            eventName = eventName.replace(" ", "_")
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            eventName = eventName.replace(" ", "_")
            mFirebaseAnalytics!!.logEvent(eventName, bundle)
        } else {
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["article"])
            mFirebaseAnalytics!!.logEvent("Others", bundle)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        //Not used
    }

    override fun onActivityStarted(activity: Activity) {
        //not used
    }

    /**
     * The parameter shadows the activity property, so only the analytics instance is refreshed
     * from the resumed activity.
     */
    override fun onActivityResumed(activity: Activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        //not used
    }

    override fun onActivityStopped(activity: Activity) {
        //not used
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        //not used
    }

    override fun onActivityDestroyed(activity: Activity) {
        //not used
    }
}
