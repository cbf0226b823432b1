/*
 * Immutable analytics event naming the page that was resumed by id and title; both fields are set
 * once, and toString renders them quoted, printing null as the text null.
 */
package com.alvavex.semblekit.analytics.events;

public class ResumedPageEvent extends AnalyticsEvent {
    public final String pageId;
    public final String pageTitle;

    public ResumedPageEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResumedPageEvent{");
        sb.append("pageId='").append(pageId).append('\'');
        sb.append(", pageTitle='").append(pageTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
