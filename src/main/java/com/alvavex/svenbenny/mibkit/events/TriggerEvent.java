/*
 * Single mutable field carrying the trigger id taken from the link.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A trigger:// link; mTriggerId is the id of the trigger to fire.
 */
public class TriggerEvent {

    public String mTriggerId;
}
