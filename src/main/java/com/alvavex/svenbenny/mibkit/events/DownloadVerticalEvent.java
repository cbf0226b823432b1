/*
 * Carries one request to download a single vertical of an issue: the issue and vertical links,
 * user agent, target directory, a callback listener, a priority, and preview and entitlement
 * settings. The constructor copies each argument into a public field, and the getters return those
 * fields unchanged, so the fields can also be read or overwritten directly.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

public class DownloadVerticalEvent {

    public String mIssueUrl; //Issue Uri
    public String mUserAgent; //User agent
    public String mDownloadDirectory; // Download dir
    public String mVerticalLink; // Vertical Uri
    public MIBDownloadService.DownloadListener mListener; //Callback Listener
    public int mPriority;
    public boolean mPreviewEnabled;
    public boolean mProductPreviewEnabled;
    public boolean mIsProductEntitled;
    public int mProductPreviewIndex;

    /**
     * Argument order matters because neighbouring parameters share types: four strings, then the
     * listener, the priority, three booleans and the preview index. Swapping two of the booleans
     * still compiles but silently swaps the stored flags.
     */
    public DownloadVerticalEvent(String issueUrl, String userAgent, String downloadDirectory, String verticalLink, MIBDownloadService.DownloadListener listener, int priority, boolean previewEnabled, boolean productPreviewEnabled, boolean isProductEntitled, int productPreviewIndex) {
        this.mIssueUrl = issueUrl;
        this.mUserAgent = userAgent;
        this.mDownloadDirectory = downloadDirectory;
        this.mVerticalLink = verticalLink;
        this.mListener = listener;
        this.mPriority = priority;
        this.mPreviewEnabled = previewEnabled;
        this.mProductPreviewEnabled = productPreviewEnabled;
        this.mIsProductEntitled = isProductEntitled;
        this.mProductPreviewIndex = productPreviewIndex;
    }

    public String getVerticalLink() {
        return mVerticalLink;
    }

    public MIBDownloadService.DownloadListener getListener() {
        return mListener;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getDownloadDirectory() {
        return mDownloadDirectory;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean getPreviewEnabled() {
        return mPreviewEnabled;
    }

    public boolean getProductPreviewEnabled() {
        return mProductPreviewEnabled;
    }

    public boolean getIsProductEntitled() {
        return mIsProductEntitled;
    }

    public int getProductPreviewIndex() {
        return mProductPreviewIndex;
    }
}
