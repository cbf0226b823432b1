/*
 * Defaults to false, so a bare event asks nothing to pause.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the verticals to pause their playing inline videos when mPause is true.
 */
public class InlineVideoEvent {

    public boolean mPause = false;
}
