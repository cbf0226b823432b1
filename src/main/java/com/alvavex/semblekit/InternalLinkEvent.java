/*
 * Immutable event that carries a tagged-page request, its transition code and the page it came
 * from to whoever resolves the tag.
 */
package com.alvavex.semblekit;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Request to open the first grid page carrying a tag (from an internal://?link=TAG link), with a
 * page transition.
 */
public class InternalLinkEvent {

    public final String pageTag;
    public final int transition;
    public final String sourcePageId;
    /**
     * Held weakly so a queued event does not keep the Activity alive.
     */
    public final WeakReference<? extends Activity> activity;

    /**
     * Only the activity is wrapped. Once the activity is collected, activity.get() returns null,
     * so receivers have to check it.
     */
    public InternalLinkEvent(String pageTag, int transition, String sourcePageId, Activity activity) {
        this.pageTag = pageTag;
        this.transition = transition;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public String toString() {
        // Leaves the activity out and prints the two strings quoted, so a null value shows as
        // 'null'.
        return "InternalLinkEvent{pageTag='" + pageTag + '\'' + ", transition=" + transition
                + ", sourcePageId='" + sourcePageId + '\'' + '}';
    }
}
