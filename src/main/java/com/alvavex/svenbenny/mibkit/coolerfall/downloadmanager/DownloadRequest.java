/*
 * Describes one download as settings copied from a Builder, plus a mutable downloadId that stays
 * -1 until the manager assigns one. The builder starts from defaults and adjusts a few inputs.
 * build() refuses a request that has no url or no destination. A missing callback becomes a fresh
 * DownloadCallback, so later code can call it without a null check.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.util.concurrent.TimeUnit;

/**
 * One file to fetch: where from, where to, how often to retry and whom to tell. Built with
 * {@link Builder}; a request is handed to {@link DownloadManager#add(DownloadRequest)} once.
 */
public class DownloadRequest {

    /** Allowed over mobile networks. */
    public static final int NETWORK_MOBILE = 1;
    /** Allowed over wifi (or ethernet). */
    public static final int NETWORK_WIFI = 2;

    public final String url;
    public final String destinationFilePath;
    /**
     * Counts the extra attempts after the first one, so the default of 1 allows up to two attempts
     * in all.
     */
    public final int retryTime;
    public final long retryIntervalMillis;
    public final long progressIntervalMillis;
    public final Priority priority;
    /**
     * Bit mask; the default NETWORK_MOBILE | NETWORK_WIFI is 3, which allows both kinds of
     * network.
     */
    public final int allowedNetworkTypes;
    public final DownloadCallback downloadCallback;

    /** Set by the manager when the request is added. */
    public int downloadId = -1;

    /**
     * Package-private, so code outside this package has to go through Builder.build() and its
     * checks.
     */
    DownloadRequest(Builder builder) {
        url = builder.url;
        destinationFilePath = builder.destinationFilePath;
        retryTime = builder.retryTime;
        retryIntervalMillis = builder.retryIntervalMillis;
        progressIntervalMillis = builder.progressIntervalMillis;
        priority = builder.priority;
        allowedNetworkTypes = builder.allowedNetworkTypes;
        downloadCallback = builder.downloadCallback != null ? builder.downloadCallback : new DownloadCallback();
    }

    public int getDownloadId() {
        return downloadId;
    }

    public static class Builder {
        String url;
        String destinationFilePath;
        int retryTime = 1;
        long retryIntervalMillis = 3000;
        long progressIntervalMillis = 100;
        Priority priority = Priority.NORMAL;
        int allowedNetworkTypes = NETWORK_MOBILE | NETWORK_WIFI;
        DownloadCallback downloadCallback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** How many more attempts are made after the first one fails. */
        public Builder retryTime(int retryTime) {
            // A negative count is clamped to 0; for example, -2 becomes 0, which leaves only the
            // first attempt.
            this.retryTime = Math.max(0, retryTime);
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            // Stored in milliseconds, so (5, SECONDS) gives 5000; TimeUnit saturates at
            // Long.MAX_VALUE instead of overflowing.
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /** A mask of {@link #NETWORK_MOBILE} and {@link #NETWORK_WIFI}. */
        public Builder allowedNetworkTypes(int types) {
            this.allowedNetworkTypes = types;
            return this;
        }

        public Builder destinationFilePath(String path) {
            this.destinationFilePath = path;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.downloadCallback = callback;
            return this;
        }

        public DownloadRequest build() {
            // Only these two fields are checked, so a null priority or a zero network mask still
            // passes.
            if (url == null || destinationFilePath == null) {
                throw new IllegalArgumentException("url and destinationFilePath are required");
            }
            return new DownloadRequest(this);
        }
    }
}
