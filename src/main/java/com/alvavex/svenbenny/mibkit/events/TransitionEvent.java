/*
 * Mutable holder; a sender resets the deck to slide 0 by leaving mTransition null.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.Transition;

/**
 * Moves the deck of the vertical at mPosition to the slide that mTransition targets (slide 0 when
 * mTransition is null).
 */
public class TransitionEvent {

    public int mPosition;
    public Transition mTransition;
}
