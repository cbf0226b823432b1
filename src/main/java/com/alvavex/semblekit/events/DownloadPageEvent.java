/*
 * Immutable request naming one page by id. DownloadFailedEvent carries the same key.
 */
package com.alvavex.semblekit.events;

/**
 * Asks the host to download the content of a page whose folder is not there yet; the host answers
 * with DownloadProgressEvent, DownloadCompleteEvent or DownloadFailedEvent.
 */
public class DownloadPageEvent {

    public final String pageId;

    public DownloadPageEvent(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return "DownloadPageEvent{pageId='" + pageId + '\'' + '}';
    }
}
