/*
 * Carries one show flag, which is false unless set.
 */
package com.alvavex.svenbenny.mibkit.events;

public class SlideShowObjectStateEvent {

    public boolean show = false;
}
