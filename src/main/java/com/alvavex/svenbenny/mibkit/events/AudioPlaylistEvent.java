/*
 * Public mutable fields only; a new event starts with no track, no action and looping off.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

/**
 * Asks the audio playlist player to act on a track: mAction is "play", "pause", "stop" or null
 * (toggle), mUri the track (null for the current one), mLoop whether the track repeats.
 */
public class AudioPlaylistEvent {

    public Uri mUri;
    public String mAction;
    public boolean mLoop = false;
}
