/*
 * Because the event is sticky, every vertical sees it until the one at mPosition removes it.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the vertical at mPosition to scroll to the block mBlockID, then run mAction on it.
 * Posted sticky; the matching vertical removes it.
 */
public class ScrollToBlockEvent {

    public int mPosition;
    public String mBlockID;
    public String mAction;
}
