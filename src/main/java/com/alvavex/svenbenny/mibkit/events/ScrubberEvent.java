/*
 * Single mutable string naming the scrubber visibility that is wanted.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Shows ("on") or hides ("off") the scrubber.
 */
public class ScrubberEvent {

    public String mAction;
}
