/*
 * Adds nothing to the platform MediaController; only its context constructor is passed through.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

import android.content.Context;
import android.widget.MediaController;

/**
 * Play/pause/seek controls shown over a VideoHolder, anchored to it.
 */
public class VideoController extends MediaController {

    public VideoController(Context context) {
        super(context);
    }
}
