/*
 * Posted sticky, so a subscriber that registers late still receives the current vertical;
 * isPdfContent defaults to false.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The vertical at mPosition of issue mIssueGUID became the visible one. Posted sticky.
 */
public class VerticalSelectedEvent {

    public int mPosition;
    public String mIssueGUID;
    public boolean isPdfContent = false;
}
