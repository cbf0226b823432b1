/*
 * Sends analytics events to the Adobe ADMS measurement shared instance and ties its activity
 * tracking to the activity lifecycle. The constructor sets the report suites and tracking server
 * and turns off debug logging. It also stores the offline flag, which is applied on each resume
 * along with a hit limit before tracking starts. handleEvent copies the event parameters into
 * overrides and picks the tracking call based on the screen tag and the description.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adobe.adms.measurement.ADMS_Measurement
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import java.util.Hashtable

class OmnitureHandler(
    context: Context,
    reportSuiteIDs: String,
    trackingServer: String,
    enableOfflineTracking: Boolean
) : AnalyticsHandler {

    /**
     * Read on every onActivityResumed, so a changed value takes effect at the next resume.
     */
    var enableOfflineTracking: Boolean = false

    init {
        val sharedMeasurement = ADMS_Measurement.sharedInstance(context)
        this.enableOfflineTracking = enableOfflineTracking
        sharedMeasurement.configureMeasurement(reportSuiteIDs, trackingServer)
        sharedMeasurement.setDebugLogging(false)
    }

    override fun handleEvent(event: AnalyticsEvent) {

        // Article tracking comes through "Article Entered" below, so "Article Viewed" is dropped
        // here.
        if ("Article Viewed" == event.mEventDescription){
            return
        }

        val sharedMeasurement = ADMS_Measurement.sharedInstance()

        // Hashtable rejects null keys and values, so the put below throws if any parameter entry
        // holds a null.
        val variableOverrides = Hashtable<String, Any>()

        event.mParameters.forEach { variableOverrides.put(it.key, it.value) }

        val screenTag = event.mScreenTag
        // Screen-tagged events are tracked as a state named by the tag, without the parameter
        // overrides.
        if (screenTag != null){
            sharedMeasurement.trackAppState(screenTag)
        }else{
            if (event.mEventDescription == "Link Area"){
                // Reads the "link" and "link type" parameters and passes a fixed "o" value between
                // them. All parameters are passed again as overrides.
                sharedMeasurement.trackLink(event.mParameters.get("link"), "o", event.mParameters.get("link type"), variableOverrides, null)

            }else if ("Article Entered" == event.mEventDescription){
                // The state name comes from the "article" parameter, not from the description.
                sharedMeasurement.trackAppState(event.mParameters.get("article"), variableOverrides)

            }else{
                sharedMeasurement.trackAppState(event.mEventDescription, variableOverrides)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        ADMS_Measurement.sharedInstance(activity).stopActivity()
    }

    override fun onActivityResumed(activity: Activity) {
        val sharedMeasurement = ADMS_Measurement.sharedInstance(activity)
        // Offline tracking and the 10000 hit limit are set again on each resume, before
        // startActivity.
        sharedMeasurement.setOfflineTrackingEnabled(enableOfflineTracking)
        sharedMeasurement.setOfflineHitLimit(10000)
        sharedMeasurement.startActivity(activity)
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
