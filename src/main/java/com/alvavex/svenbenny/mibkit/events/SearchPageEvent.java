/*
 * Defaults to false, so the sender has to set show to trigger the refresh.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The search page is shown (show true), so HTML blocks refresh.
 */
public class SearchPageEvent {

    public boolean show = false;
}
