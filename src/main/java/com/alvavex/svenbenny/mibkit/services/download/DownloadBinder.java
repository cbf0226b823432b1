/*
 * Exposes a MIBDownloadService through an android.os.Binder so that whoever holds the binder can
 * start, cancel, query and observe downloads. Every method passes its arguments to mService in the
 * same order and returns the service's result unchanged. The binder keeps no state of its own,
 * checks nothing and starts no thread, so each call runs on the caller's thread. Downloads come in
 * three kinds: metadata, vertical and whole issue. Each is keyed by the issue metadata URL, and
 * verticals also by the vertical link.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService.DownloadListener;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService.IssueDownloadListener;

public class DownloadBinder extends Binder {

    /**
     * The field is public and final: it is set once in the constructor and never reassigned, and
     * callers can also reach the service directly through it instead of through these wrappers.
     */
    public final MIBDownloadService mService;

    /**
     * The service is stored as given; a null service would only show up as a NullPointerException
     * on the first forwarded call.
     */
    public DownloadBinder(MIBDownloadService service) {
        mService = service;
    }

    /** @see MIBDownloadService#addIssueDownloadListener(String, IssueDownloadListener) */
    public void addIssueDownloadListener(String issueMetadataUrl, IssueDownloadListener listener) {
        // This URL-keyed registration is distinct from the URL-less
        // addIssueDownloadListener(IssueDownloadListener) overload further down, and each has its
        // own remove overload.
        mService.addIssueDownloadListener(issueMetadataUrl,  listener);
    }

    /** @see MIBDownloadService#addMetadataDownloadListener(String, DownloadListener) */
    public void addMetadataDownloadListener(String issueMetadataUrl, DownloadListener listener) {
        // Metadata and vertical listeners use the plain DownloadListener type, while issue
        // listeners use IssueDownloadListener.
        mService.addMetadataDownloadListener(issueMetadataUrl, listener);
    }

    /** @see MIBDownloadService#addVerticalDownloadListener(String, String, DownloadListener) */
    public void addVerticalDownloadListener(String issueMetadataUrl, String verticalLink, DownloadListener listener) {
        // A vertical is identified by the pair of issue metadata URL and vertical link, so both
        // must be given here and again to cancel it, query it or remove its listener.
        mService.addVerticalDownloadListener(issueMetadataUrl, verticalLink, listener);
    }

    /** @see MIBDownloadService#allowProgressiveDownload(boolean) */
    public void allowProgressiveDownload(boolean progressiveDownloadEnabled) {
        // The flag is forwarded as given and read back through isProgressiveDownloadAllowed;
        // downloadIssue also takes its own per-call progressiveDownload argument.
        mService.allowProgressiveDownload(progressiveDownloadEnabled);
    }

    /** @see MIBDownloadService#cancelIssueDownload(String) */
    public void cancelIssueDownload(String issueMetadataUrl) {
        // Cancelling needs only the issue metadata URL, not any handle from the call that started
        // the download.
        mService.cancelIssueDownload(issueMetadataUrl);
    }

    /** @see MIBDownloadService#cancelMetadataDownload(String) */
    public void cancelMetadataDownload(String issueMetadataUrl) {
        mService.cancelMetadataDownload(issueMetadataUrl);
    }

    /** @see MIBDownloadService#cancelVerticalDownload(String, String) */
    public void cancelVerticalDownload(String issueMetadataUrl, String verticalLink) {
        mService.cancelVerticalDownload(issueMetadataUrl, verticalLink);
    }

    /** @see MIBDownloadService#clearTasks() */
    public void clearTasks() {
        // No arguments are passed; what counts as a task to clear is decided by the service.
        mService.clearTasks();
    }

    /** @see MIBDownloadService#downloadIssue(String, String, String, IssueDownloadListener, String, boolean, boolean, boolean, int, boolean) */
    public void downloadIssue(final String url, final String userAgent, final String downloadDirectory, final IssueDownloadListener listener,
                              final String staticMetadataUrl, final boolean productPreviewEnabled, final boolean isProductEntitled,
                              final boolean forceReload, final int productPreviewIndex, boolean progressiveDownload) {

        // This overload omits priority and leaves its choice to the service; otherwise it passes
        // the same arguments in the same order. Keep the trailing productPreviewIndex and
        // progressiveDownload, and the adjacent booleans before them, in this order, since
        // swapping booleans would still compile.
        mService.downloadIssue(url, userAgent, downloadDirectory, listener, staticMetadataUrl, productPreviewEnabled,
                isProductEntitled, forceReload, productPreviewIndex, progressiveDownload);
    }

    /** @see MIBDownloadService#downloadIssue(String, String, String, IssueDownloadListener, int, String, boolean, boolean, boolean, int, boolean) */
    public void downloadIssue(final String url, final String userAgent, final String downloadDirectory, final IssueDownloadListener listener,
                              final int priority, final String staticMetadataUrl, final boolean productPreviewEnabled,
                              final boolean isProductEntitled, final boolean forceReload, final int productPreviewIndex,
                              boolean progressiveDownload) {

        // Identical to the overload above except for the int priority, which follows the listener.
        mService.downloadIssue(url, userAgent, downloadDirectory, listener, priority, staticMetadataUrl, productPreviewEnabled,
                isProductEntitled, forceReload, productPreviewIndex, progressiveDownload);
    }

    /** @see MIBDownloadService#downloadMetadata(String, String, String, DownloadListener, boolean, boolean, boolean, int) */
    public void downloadMetadata(final String url, final String userAgent, final String downloadDirectory, final DownloadListener listener,
                                 final boolean productPreviewEnabled, final boolean isProductEntitled, final boolean staticMetadata,
                                 final int productPreviewIndex) {

        // Unlike downloadIssue, this call takes a staticMetadata flag and has no forceReload or
        // progressiveDownload flag.
        mService.downloadMetadata(url, userAgent, downloadDirectory, listener, productPreviewEnabled, isProductEntitled, staticMetadata,
                productPreviewIndex);
    }

    /** @see MIBDownloadService#downloadMetadata(String, String, String, DownloadListener, int, boolean, boolean, boolean, int) */
    public void downloadMetadata(final String url, final String userAgent, final String downloadDirectory, final DownloadListener listener,
                                 final int priority, final boolean productPreviewEnabled, final boolean isProductEntitled, final boolean staticMetadata,
                                 final int productPreviewIndex) {

        // Same as the overload above, with a priority placed right after the listener.
        mService.downloadMetadata(url, userAgent, downloadDirectory, listener, priority, productPreviewEnabled, isProductEntitled, staticMetadata,
                productPreviewIndex);
    }

    /** @see MIBDownloadService#downloadVertical(String, String, String, String, DownloadListener, boolean, boolean, boolean, int) */
    public void downloadVertical(final String issueMetadataUrl, final String verticalName, final String url, final String userAgent,
                                 final DownloadListener listener, final boolean productPreviewEnabled, final boolean isProductEntitled,
                                 final boolean forceReload, final int productPreviewIndex) {

        // A vertical download takes the issue metadata URL and vertical name before its own URL
        // and has no download directory argument.
        mService.downloadVertical(issueMetadataUrl, verticalName, url, userAgent, listener, productPreviewEnabled,
                isProductEntitled, forceReload, productPreviewIndex);
    }

    /** @see MIBDownloadService#downloadVertical(String, String, String, String, DownloadListener, int, boolean, boolean, boolean, int) */
    public void downloadVertical(final String issueMetadataUrl, final String verticalName, final String url, final String userAgent,
                                 final DownloadListener listener, final int priority, final boolean productPreviewEnabled, final boolean isProductEntitled,
                                 final boolean forceReload, final int productPreviewIndex) {

        // Priority variant of the vertical download, with priority after the listener.
        mService.downloadVertical(issueMetadataUrl, verticalName, url, userAgent, listener, priority, productPreviewEnabled,
                isProductEntitled, forceReload, productPreviewIndex);
    }

    /** @see MIBDownloadService#getDownloadNotifier() */
    public DownloadNotifier getDownloadNotifier() {
        // Returns the notifier held by the service, which setDownloadNotifier below installs.
        return mService.getDownloadNotifier();
    }

    /** @see MIBDownloadService#getIssueDownloadProgress(String) */
    public DownloadProgress getIssueDownloadProgress(String issueMetadataUrl) {
        // Progress is looked up by the same key that started the download: the issue metadata URL,
        // plus the vertical link for verticals.
        return mService.getIssueDownloadProgress(issueMetadataUrl);
    }

    /** @see MIBDownloadService#getMetadataDownloadProgress(String) */
    public DownloadProgress getMetadataDownloadProgress(String issueMetadataUrl) {
        return mService.getMetadataDownloadProgress(issueMetadataUrl);
    }

    /** @see MIBDownloadService#getVerticalDownloadProgress(String, String) */
    public DownloadProgress getVerticalDownloadProgress(String issueMetadataUrl, String verticalLink) {
        return mService.getVerticalDownloadProgress(issueMetadataUrl, verticalLink);
    }

    /** @see MIBDownloadService#isDownloadingIssue(String) */
    public boolean isDownloadingIssue(String issueMetadataUrl) {
        // The isDownloading queries take the same keys as the matching cancel and progress calls.
        return mService.isDownloadingIssue(issueMetadataUrl);
    }

    /** @see MIBDownloadService#isDownloadingMetadata(String) */
    public boolean isDownloadingMetadata(String issueMetadataUrl) {
        return mService.isDownloadingMetadata(issueMetadataUrl);
    }

    /** @see MIBDownloadService#isDownloadingVertical(String, String) */
    public boolean isDownloadingVertical(String issueMetadataUrl, String verticalLink) {
        return mService.isDownloadingVertical(issueMetadataUrl, verticalLink);
    }

    /** @see MIBDownloadService#isProgressiveDownloadAllowed() */
    public boolean isProgressiveDownloadAllowed() {
        return mService.isProgressiveDownloadAllowed();
    }

    /** @see MIBDownloadService#removeIssueDownloadListener(String, IssueDownloadListener) */
    public void removeIssueDownloadListener(String issueMetadataUrl, IssueDownloadListener listener) {
        mService.removeIssueDownloadListener(issueMetadataUrl, listener);
    }

    /** @see MIBDownloadService#removeMetadataDownloadListener(String, DownloadListener) */
    public void removeMetadataDownloadListener(String issueMetadataUrl, DownloadListener listener) {
        mService.removeMetadataDownloadListener(issueMetadataUrl, listener);
    }

    /** @see MIBDownloadService#removeVerticalDownloadListener(String, String, DownloadListener) */
    public void removeVerticalDownloadListener(String issueMetadataUrl, String verticalLink, DownloadListener listener) {
        mService.removeVerticalDownloadListener(issueMetadataUrl, verticalLink, listener);
    }

    /** @see MIBDownloadService#setDownloadNotifier(Class) */
    public boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifierClass) {
        // The notifier is passed as a class rather than an instance, and the service's boolean
        // result is handed back unchanged.
        return mService.setDownloadNotifier(notifierClass);
    }

    /** @see MIBDownloadService#addIssueDownloadListener(IssueDownloadListener) */
    public void addIssueDownloadListener(IssueDownloadListener listener) {
        // Registers a listener without an issue URL, unlike the URL-keyed overload near the top.
        mService.addIssueDownloadListener(listener);
    }

    /** @see MIBDownloadService#removeIssueDownloadListener(IssueDownloadListener) */
    public boolean removeIssueDownloadListener(IssueDownloadListener listener) {
        // Unlike the URL-keyed remove overloads, which return nothing, this one returns the
        // service's boolean result.
        return mService.removeIssueDownloadListener(listener);
    }
}
