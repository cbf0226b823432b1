/*
 * Starts at 0, so a sender has to set the field to 1 to request a refresh.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The set of downloaded issues changed; mDownloadedIssuesButton 1 asks the downloaded-issues
 * screens to refresh.
 */
public class DownloadedIssuesEvent {

    public int mDownloadedIssuesButton = 0;
}
