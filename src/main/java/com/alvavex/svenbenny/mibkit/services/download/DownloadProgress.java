/*
 * Immutable pair of byte counts passed around while a download runs; the fields are public and
 * final, and the getters return them unchanged.
 */
package com.alvavex.svenbenny.mibkit.services.download;

/**
 * Bytes downloaded so far and the total; both are -1 when nothing is being downloaded, and the
 * total is -1 while it is not known.
 */
public class DownloadProgress {

    public final long progress;
    public final long total;

    public DownloadProgress(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }

    public long getProgress() {
        return progress;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        // Prints as progress/total, so an unknown total shows as, for example, 5000/-1.
        return "DownloadProgress{" + progress + "/" + total + "}";
    }
}
