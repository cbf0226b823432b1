/*
 * Immutable analytics event holding a page's id and title, both fixed at construction; toString
 * gives a log line such as pageId='p1', pageTitle='Home', and a null shows as the text null.
 */
package com.alvavex.semblekit.analytics.events;

public class PageDownloadCompleteEvent extends AnalyticsEvent {

    public final String pageId;
    public final String pageTitle;

    public PageDownloadCompleteEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PageDownloadCompleteEvent{");
        sb.append("pageId='").append(pageId).append('\'');
        sb.append(", pageTitle='").append(pageTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
