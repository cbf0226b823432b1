/*
 * An abstract base that keeps a YouTube video id string and returns it.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

public abstract class YouTubeId {

    public String mId;

    public YouTubeId(String mId) {
        this.mId = mId;
    }

    /**
     * 返回YouTube视频id
     */
    public String getId() {
        return mId;
    }

}
