package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the HTTP connection for one download attempt.
 */
public interface Downloader {

    /**
     * Starts a GET of url, asking for the bytes from offset on when offset is above 0.
     *
     * @return the HTTP status code
     */
    int start(String url, long offset) throws IOException;

    /** Length of the body of the current response, -1 when unknown. */
    long contentLength();

    /** Body of the current response. */
    InputStream byteStream() throws IOException;

    /** Releases the current response. */
    void close();

    /** A new downloader of the same kind, so each running request has its own. */
    Downloader copy();
}
