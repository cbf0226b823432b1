/*
 * Carries only the zone number computed for the tap that missed.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A tap that hit no interactive view; mZone is the hot zone (see MIBUtils.getHotZone).
 */
public class HotZoneEvent {

    public int mZone;
}
