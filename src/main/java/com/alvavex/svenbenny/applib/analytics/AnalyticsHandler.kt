package com.alvavex.svenbenny.applib.analytics

import android.app.Application
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * AnalyticsHandler handles an AnalyticsEvent. If a AnalyticsHandler reacts
 * on the Lifecycle of an Activity, it is also an ActivityLifecycleCallbacks.
 *
 */
interface AnalyticsHandler : Application.ActivityLifecycleCallbacks {
    /**
     * The handler makes its analytics decisions based on the event.
     *
     * @param event for which the analytics is calculated.
     */
    fun handleEvent(event: AnalyticsEvent)
}
