/*
 * Attaches one of two shared click listeners to views and turns each click into a named event for
 * a callback that is held weakly. bindClickListener picks the listener by identifier, matched
 * case-insensitively after trimming. Each listener then passes the clicked view and its event name
 * to the callback.
 */
package com.admarvel.android.ads.nativeads.util;

import android.view.View;

import java.lang.ref.WeakReference;

public class ClickHandler {

    /**
     * Held weakly so the handler does not keep the callback alive. Clicks that arrive after the
     * callback has been collected are ignored.
     */
    public WeakReference<ClickCallback> callbackRef;

    public View.OnClickListener noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().onEvent(v, "AdMarvelHandleNoticeClickEvent");
            }
        }

    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().onEvent(v, "AdMarvelHandleClickEvent");
            }
        }

    };


    public void clearClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    public void bindClickListener(View[] views, String identifier) {
        if (identifier != null && views != null && views.length > 0) {
            try {
                // For example, " adMarvelHandleClickEvent " selects clickListener. An unknown
                // identifier binds nothing and leaves any existing listeners in place.
                if (identifier.trim().equalsIgnoreCase("AdMarvelHandleClickEvent")) {
                    for (int i = 0; i < views.length; i++) {
                        views[i].setOnClickListener(clickListener);
                    }

                } else if (identifier.trim().equalsIgnoreCase("AdMarvelHandleNoticeClickEvent")) {
                    for (int i = 0; i < views.length; i++) {
                        views[i].setOnClickListener(noticeClickListener);
                    }

                }
            } catch (Exception e) {
                // A null entry in views raises an exception inside the loop and lands here. Views
                // before it stay bound and the rest are skipped.
                e.printStackTrace();
            }
        }

    }

    public interface ClickCallback {
        public void onEvent(View view, String event);
    }

    public ClickHandler(ClickCallback callBack) {
        callbackRef = new WeakReference<ClickCallback>(callBack);
    }

}
