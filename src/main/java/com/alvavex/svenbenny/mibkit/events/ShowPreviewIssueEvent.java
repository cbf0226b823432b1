/*
 * Holds a preview flag as an int, default 0, and a fragment, default null.
 */
package com.alvavex.svenbenny.mibkit.events;

import androidx.fragment.app.Fragment;

public class ShowPreviewIssueEvent {

    public int showPreview = 0;
    public Fragment fragment = null;
}
