/*
 * Fixed once built: the task code and the issue key are set at construction and read only through
 * the getters.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the running download of the issue at issueUrlKey to stop (cancel task 1).
 */
public class CancelDownloadMibEvent {

    private final int mCancelTask;
    private final String mIssueUrlKey;

    public CancelDownloadMibEvent(int cancelTask, String issueUrlKey) {
        this.mCancelTask = cancelTask;
        this.mIssueUrlKey = issueUrlKey;
    }

    public int getCancelTask() {
        return mCancelTask;
    }

    public String getIssueUrlKey() {
        return mIssueUrlKey;
    }
}
