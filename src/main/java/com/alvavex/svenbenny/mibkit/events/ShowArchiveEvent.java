/*
 * The int flag is fixed at construction, and any value other than 1 does not ask for the button.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Shows the archive button when showButton() is 1.
 */
public class ShowArchiveEvent {

    private final int mShowButton;

    public ShowArchiveEvent(int showButton) {
        this.mShowButton = showButton;
    }

    public int showButton() {
        return mShowButton;
    }
}
