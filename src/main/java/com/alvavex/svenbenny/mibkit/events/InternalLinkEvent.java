/*
 * Single-field holder; receivers route on the destination string alone.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * An internal:// link was followed; mDestination is the part after "internal://".
 */
public class InternalLinkEvent {

    public String mDestination;
}
