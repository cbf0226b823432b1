/*
 * Immutable event pairing a page id with a content directory. Both fields are final and set once
 * in the constructor, and toString renders them as text.
 */
package com.alvavex.semblekit.events;

import java.io.File;

public class DownloadCompleteEvent {

    public final String pageId;
    public final File contentDirectory;

    public DownloadCompleteEvent(String pageId, File contentDirectory) {
        this.pageId = pageId;
        this.contentDirectory = contentDirectory;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("DownloadCompleteEvent{pageId='");
        builder.append(pageId).append('\'').append(", contentDirectory=");
        return builder.append(contentDirectory).append('}').toString();
    }
}
