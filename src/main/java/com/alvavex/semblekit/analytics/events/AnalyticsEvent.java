package com.alvavex.semblekit.analytics.events;

/**
 * Base of the events semblekit posts for analytics (received grid, page shown, paused, downloaded).
 */
public abstract class AnalyticsEvent {

    /** Time the event was created, in ms. */
    public final long timestamp = System.currentTimeMillis();
}
