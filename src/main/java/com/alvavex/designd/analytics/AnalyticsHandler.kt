/*
 * Contract for analytics backends: each receives forwarded events plus every activity lifecycle
 * callback.
 */
package com.alvavex.designd.analytics

import android.app.Application
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

interface AnalyticsHandler: Application.ActivityLifecycleCallbacks {

    fun handleEvent(event: AnalyticsEvent)
}
