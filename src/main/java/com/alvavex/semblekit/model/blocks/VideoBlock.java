/*
 * Holds one video block parsed from JSON and builds a SembleVideoView for it; the three-argument
 * getView first replaces mVideoURL with the string it is given. mVideoType holds one of the int
 * constants Normal or Youtube, marked by the source-only VideoType annotation. For YouTube videos,
 * the id is taken from the URL by matching its host against two patterns.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleVideoView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoBlock extends Block {
    public static final int Normal = 0;
    public static final int Youtube = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoType {}

    @VideoType @SerializedName("type") public int mVideoType;
    @SerializedName("url") public String mVideoURL;
    public Pattern youtubePattern = Pattern.compile("(?:www\\.)?youtube\\.com");
    public Pattern youtubeShortPattern = Pattern.compile("(?:www\\.)?youtu\\.be");

    @Override
    public BlockView getView(Context context, File issueRootFileDir) {
        return new SembleVideoView(context, this);
    }

    @Override
    public BlockView getView(Context context, File issueRootFileDir, String url) {
        mVideoURL = url;
        return getView(context, issueRootFileDir);
    }

    public int getVideoType() {
        return mVideoType;
    }

    public String getVideoURL() {
        return mVideoURL;
    }

    public String getYoutubeVideoId() {
        String videoId = null;
        if (mVideoType == Youtube) {
            Uri uri = Uri.parse(mVideoURL);
            String host = uri.getHost();
            Matcher youTubeMatcher = youtubePattern.matcher(host);
            Matcher youtubeShortMatcher = youtubeShortPattern.matcher(host);
            if (youTubeMatcher.matches()) {
                videoId = uri.getQueryParameter("v");
            }
            else if (youtubeShortMatcher.matches()) {
                videoId = uri.getLastPathSegment();
            }
        }
        return videoId;
    }

}
