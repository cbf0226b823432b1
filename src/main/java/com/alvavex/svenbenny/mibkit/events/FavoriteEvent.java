/*
 * Mutable holder naming the issue, the vertical id and the position that the bookmark change
 * applies to.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A bookmark was added (mType 1) or removed (mType 2) for a vertical of an issue.
 */
public class FavoriteEvent {

    public int mType;
    public String mIssueID;
    public String mVerticalID;
    public int mVerticalPosition;
}
