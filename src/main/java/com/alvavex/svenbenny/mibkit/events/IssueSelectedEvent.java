/*
 * Single mutable field; receivers compare the GUID to identify the open issue.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The issue now being read (mIssueGUID), or null when none is selected.
 */
public class IssueSelectedEvent {

    public String mIssueGUID;
}
