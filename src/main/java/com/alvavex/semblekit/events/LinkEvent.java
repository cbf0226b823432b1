/*
 * Immutable event describing a link: an int type and transition, a target id, and optionally the
 * source page, the originating Activity and an Article from the pkrss library. The three
 * constructors fill progressively more fields and leave the rest null. The Activity is held only
 * through a WeakReference, so the event does not keep it reachable.
 */
package com.alvavex.semblekit.events;

import android.app.Activity;

import com.pkmmte.pkrss.Article;

import java.lang.ref.WeakReference;

public class LinkEvent {

    public final int type;
    public final int transition;
    public final String targetId;
    public final String sourcePageId;
    /**
     * The reference itself is never null, because the short constructor wraps null; callers must
     * check activity.get() rather than the field.
     */
    public final WeakReference<? extends Activity> activity;
    public final Article article;

    public LinkEvent(int type, int transition, String targetId) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        sourcePageId = null;
        activity = new WeakReference<>(null);
        article = null;
    }

    public LinkEvent(int type, int transition, String targetId, String sourcePageId, Activity activity) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
        article = null;
    }

    public LinkEvent(int type, int transition, String targetId, String sourcePageId, Activity activity, Article article) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
        this.article = article;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("LinkEvent{type=")
                .append(type).append(", transition=")
                .append(transition).append(", targetId='");
        builder.append(targetId).append('\'').append(", sourcePageId='");
        // The article field is left out of the text, and the WeakReference object itself is
        // printed rather than the Activity it points to.
        builder.append(sourcePageId).append('\'').append(", activity=");
        return builder.append(activity)
                .append('}')
                .toString();
    }
}
