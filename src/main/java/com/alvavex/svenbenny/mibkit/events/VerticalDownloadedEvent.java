/*
 * Fixed record of one finished vertical: the issue, the vertical link and its position, all set in
 * the constructor. The fields are public and final, so reading a field or calling its getter gives
 * the same value.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A vertical of an issue finished downloading.
 */
public class VerticalDownloadedEvent {

    public final String mIssueUrl;
    public final String mVerticalLink;
    public final int mVerticalPosition;

    public VerticalDownloadedEvent(String issueUrl, String verticalLink, int verticalPosition) {
        this.mIssueUrl = issueUrl;
        this.mVerticalLink = verticalLink;
        this.mVerticalPosition = verticalPosition;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getVerticalLink() {
        return mVerticalLink;
    }

    public int getVerticalPosition() {
        return mVerticalPosition;
    }
}
