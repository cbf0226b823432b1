package com.alvavex.svenbenny.mibkit.events;

/**
 * A single tap on the content, forwarded so the chrome can be toggled.
 */
public class SingleTapEvent {
}
