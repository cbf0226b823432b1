package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Callbacks of one download request, all delivered on the main thread. Every method does nothing
 * by default, so callers override only what they need.
 */
public class DownloadCallback {

    /** The transfer started; totalBytes is -1 when the server gave no length. */
    public void onStart(int downloadId, long totalBytes) {
    }

    /** A failed attempt is being started again. */
    public void onRetry(int downloadId) {
    }

    /** Bytes received so far, at most once per progress interval. */
    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
    }

    /** The file is complete at filePath. */
    public void onSuccess(int downloadId, String filePath) {
    }

    /** The request failed after its last retry; statusCode is the HTTP code, or -1. */
    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
