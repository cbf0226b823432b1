/*
 * Holds only the vertical position, which receivers use to pick the deck.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A double tap on the deck of the vertical at mPosition.
 */
public class DoubleTapEvent {

    public int mPosition;
}
