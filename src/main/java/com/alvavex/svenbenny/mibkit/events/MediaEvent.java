/*
 * Holds two mutable strings that the sender takes from the media link.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A media:// link: mMediaId is the media block id, mAction the optional action after it.
 */
public class MediaEvent {

    public String mMediaId;
    public String mAction;
}
