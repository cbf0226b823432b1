/*
 * Immutable event reporting download progress for one page as a progress count against a total.
 * All three fields are final, and toString renders them in a fixed order.
 */
package com.alvavex.semblekit.events;

public class DownloadProgressEvent {

    public final long progress;
    public final long total;
    public final String pageId;

    /**
     * Arguments come in the order progress, total, pageId, unlike DownloadCompleteEvent, which
     * takes the page id first.
     */
    public DownloadProgressEvent(long progress, long total, String pageId) {
        this.progress = progress;
        this.total = total;
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return new StringBuilder("DownloadProgressEvent{progress=")
                .append(progress).append(", total=")
                .append(total).append(", pageId='")
                .append(pageId).append('\'')
                .append('}').toString();
    }
}
