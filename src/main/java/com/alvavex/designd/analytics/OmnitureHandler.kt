/*
 * Reports analytics events to Adobe measurement, configured once at construction with the report
 * suites and tracking server. Events become app-state hits or, for link areas, link hits. Resume
 * and pause start and stop measurement for that activity, and offline tracking is turned on at
 * each resume.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adobe.adms.measurement.ADMS_Measurement
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import java.util.Hashtable

class OmnitureHandler(context: Context, reportSuiteIDs: String, trackingServer: String): AnalyticsHandler {

    init {
        val measurement = ADMS_Measurement.sharedInstance(context)
        measurement.configureMeasurement(reportSuiteIDs, trackingServer)
        measurement.setDebugLogging(false)
    }

    override fun handleEvent(event: AnalyticsEvent) {
        if ("Article Viewed" == event.mEventDescription) {
            return
        }
        // The no-argument shared instance is the one configured in init.
        val measurement = ADMS_Measurement.sharedInstance()
        val params = Hashtable<String, Any>()
        // Copies the parameters into a Hashtable, the type the tracking calls take; screen-tagged
        // hits do not send them.
        for ((key, value) in event.mParameters) {
            params.put(key, value as Any)
        }
        when {
            event.mScreenTag != null ->
                measurement.trackAppState(event.mScreenTag)
            // Link hits take their name and type from the link and link type parameters; Article
            // Entered reports the article parameter as the state name.
            event.mEventDescription == "Link Area" -> measurement.trackLink(event.mParameters["link"], "o", event.mParameters["link type"], params, null)
            "Article Entered" == event.mEventDescription -> measurement.trackAppState(event.mParameters["article"], params)
            else -> measurement.trackAppState(event.mEventDescription, params)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val measurement = ADMS_Measurement.sharedInstance(activity)
        measurement.stopActivity()
    }


    override fun onActivityResumed(activity: Activity) {
        val measurement = ADMS_Measurement.sharedInstance(activity)
        measurement.setOfflineTrackingEnabled(true)
        // Up to 10000 hits may be queued while offline; both settings are applied again on every
        // resume.
        measurement.setOfflineHitLimit(10000)
        measurement.startActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

    override fun onActivityStopped(activity: Activity) { }

    override fun onActivityDestroyed(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }


}
