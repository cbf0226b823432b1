/*
 * Shows a centred play button for a video block. On tap, it launches FullscreenActivity with the
 * video type and URL packed into one string extra, plus a start position.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.semblekit.activities.FullscreenActivity;
import com.alvavex.semblekit.model.blocks.VideoBlock;

/**
 * View of a video block: a dark frame with a play button; a tap plays the video in
 * FullscreenActivity, whose extra "MYVIDEO_URL" is the video type ('0' MP4, '1' YouTube)
 * followed by the URL.
 */
public class SembleVideoView extends BlockView {

    /**
     * The value is one type character followed by the URL, so the two are separated by position
     * alone.
     */
    public static final String EXTRA_VIDEO_URL = "MYVIDEO_URL";
    public static final String EXTRA_CURRENT_POSITION = "current_position";

    public final VideoBlock mVideoBlock;
    public final ImageView mPlayButton;

    public SembleVideoView(Context context, VideoBlock block) {
        super(context, block);
        mVideoBlock = block;
        setBackgroundColor(Color.BLACK);

        mPlayButton = new ImageView(context);
        // Uses the platform's built-in play icon, centred and wrapped to its own size.
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayButton.setContentDescription("Play");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mPlayButton.setLayoutParams(params);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        addView(mPlayButton);
    }

    /**
     * Starts FullscreenActivity for the block's video; does nothing without a URL.
     */
    public void play() {
        String url = mVideoBlock.getVideoURL();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Any type other than Youtube is sent as 0. Example: a Youtube block with URL abc sends
        // "1abc".
        String type = mVideoBlock.getVideoType() == VideoBlock.Youtube ? "1" : "0";
        Intent intent = new Intent(getContext(), FullscreenActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, type + url);
        // Playback always starts at position 0; the view keeps no position of its own.
        intent.putExtra(EXTRA_CURRENT_POSITION, 0);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, and throws without it.
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }
}
