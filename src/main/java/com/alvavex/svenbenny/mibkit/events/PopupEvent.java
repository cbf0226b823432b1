/*
 * Holds two mutable strings that the sender parses out of the popup link.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A popup:// link: mPopup is the popup id, mAction the optional action after it.
 */
public class PopupEvent {

    public String mPopup;
    public String mAction;
}
