/*
 * Asks for a download listener to be added to or removed from one vertical of an issue, identified
 * by the issue url and the vertical link.
 */
package com.alvavex.svenbenny.mibkit.events;

import androidx.annotation.IntDef;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerticalDownloadListenerEvent {

    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;

    /**
     * IntDef with source retention lets lint flag any int other than ACTION_ADD or ACTION_REMOVE
     * passed to the constructor. At runtime any int is accepted and stored as it is.
     */
    @IntDef({ACTION_ADD, ACTION_REMOVE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {}

    public int mAction; //Add or remove
    public MIBDownloadService.DownloadListener mListener; //Callback Listener
    public String mIssueUrl; //Issue url
    public String mVerticalLink; //Vertical link

    public VerticalDownloadListenerEvent(@Action int mAction, MIBDownloadService.DownloadListener mListener, String mIssueUrl, String mVerticalLink) {
        this.mAction = mAction;
        this.mListener = mListener;
        this.mIssueUrl = mIssueUrl;
        this.mVerticalLink = mVerticalLink;
    }

    @Action
    public int getAction() {
        return mAction;
    }

    public MIBDownloadService.DownloadListener getListener() {
        return mListener;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getVerticalLink() {
        return mVerticalLink;
    }
}
