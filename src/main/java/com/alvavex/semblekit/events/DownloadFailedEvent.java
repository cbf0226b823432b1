/*
 * Immutable event naming the page whose download failed. toString gives a readable form for
 * logging.
 */
package com.alvavex.semblekit.events;

/**
 * The download of a page's content failed.
 */
public class DownloadFailedEvent {

    public final String pageId;

    public DownloadFailedEvent(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return "DownloadFailedEvent{pageId='" + pageId + '\'' + '}';
    }
}
