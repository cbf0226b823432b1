/*
 * The flag is fixed at construction, and getVideoEnable() returns it so receivers can compare it
 * with 1 to choose between start and pause.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Starts (1) or pauses (any other value) the registered video views.
 */
public class MediaVideoEvent {

    private final int mVideoEnable;

    public MediaVideoEvent(int videoEnable) {
        this.mVideoEnable = videoEnable;
    }

    public int getVideoEnable() {
        return mVideoEnable;
    }
}
