/*
 * Polls a view on a single-thread scheduler and reports it once as visible, then shuts the
 * scheduler down. setView is the entry point: it releases any earlier tracking, registers an
 * attach listener whose flag the checker reads, and starts a new checker. The tracker holds the
 * callback, the context and the view weakly. Each checker keeps strong references to its view and
 * callback for as long as it exists.
 */
package com.admarvel.android.ads.nativeads.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.admarvel.android.ads.internal.AdErrorMessages;
import com.admarvel.android.ads.internal.Version;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * VisibilityTracker
 * 
 * Scheduled visibility tracker for View objects
 * 
 * Needs to implement the VisibilityCallback in order to receive callbacks when a view first becomes visible. The view
 * is checked every 500 ms; once at least half of it is exposed the callback is notified and the tracking stops. The
 * attach state of the view to its window is passed on to the exposure check.
 */
public class VisibilityTracker {
    public WeakReference<VisibilityCallback> callbackRef;
    public WeakReference<Context> contextRef;
    public ScheduledThreadPoolExecutor executor;
    public VisibilityChecker checker;
    public WeakReference<View> viewRef;
    public View.OnAttachStateChangeListener attachListener;
    /**
     * The attach listener writes this flag and the checker reads it on the scheduler thread. It
     * starts true and stays true below API level 12, where no listener is added.
     */
    public boolean attached = true;

    public interface VisibilityCallback {
        public void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Passed to the exposure check on every run. Only the constructor sets it.
     */
    public boolean visibilityEnabled = true;

    @SuppressLint("NewApi")
    private void addAttachListener() {
        // OnAttachStateChangeListener exists only from API level 12, so older releases skip it.
        if (Version.getAndroidSDKVersion() < 12) {
            return;
        }

        if (viewRef != null && viewRef.get() != null) {
            attachListener = new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {
                    attached = true;
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    attached = false;
                }
            };
            viewRef.get().addOnAttachStateChangeListener(attachListener);

        }
    }

    public VisibilityTracker(VisibilityCallback callback, Context context, boolean visibilityCheckEnable) {
        callbackRef = new WeakReference<VisibilityCallback>(callback);
        contextRef = new WeakReference<Context>(context);
        visibilityEnabled = visibilityCheckEnable;
    }

    /**
     * Needs viewRef to be set first. Returns without scheduling when the context or the view has
     * been collected.
     */
    private void startTracking() {
        releaseTracker();
        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null) {
            return;
        }

        View view = viewRef != null ? viewRef.get() : null;
        if (view == null) {
            return;
        }
        checker = null;
        executor = null;
        // callbackRef.get() is read only once, here. If the callback was collected before this
        // point, the checker returns on every run without reporting.
        checker = new VisibilityChecker(callbackRef.get(), context, view, this);
        executor = new ScheduledThreadPoolExecutor(1);
        // The first check runs at once. Each later check starts 500 ms after the previous one
        // finishes, so a slow check stretches the interval.
        executor.scheduleWithFixedDelay(checker, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void releaseTracker() {
        // Returns early when no checker was started, and leaves viewRef and the attach listener as
        // they are.
        if (null == checker || null == executor) {
            return;
        }

        View view = viewRef.get();

        if (Version.getAndroidSDKVersion() >= 12) {
            if (view != null && attachListener != null) {
                view.removeOnAttachStateChangeListener(attachListener);
            }
        }

        // With viewRef cleared, getView returns null after tracking stops. A later startTracking
        // that is not preceded by setView returns at once.
        viewRef = null;

        executor.remove(checker);
        executor.remove(checker);
        // After the checker is removed and the executor shut down, no further checks run. A check
        // already in progress still completes.
        executor.shutdown();
        executor.purge();
        checker = null;
    }

    public static class VisibilityChecker implements Runnable {
        public View view;
        public VisibilityCallback callback;
        public WeakReference<Context> contextRef;
        public VisibilityTracker tracker;

        public VisibilityChecker(VisibilityCallback callback, Context context, View view, VisibilityTracker tracker) {
            this.callback = callback;
            this.contextRef = new WeakReference<Context>(context);
            this.view = view;
            this.tracker = tracker;
        }

        /**
         * Runs on the scheduler thread, so getViewExposureInfo and the callback are both invoked
         * off the UI thread.
         */
        @Override
        public void run() {
            if (callback == null)
                return;
            if (tracker == null)
                return;
            Context context = contextRef.get();
            if (context == null)
                return;
            // Returns without reporting if the scheduler thread has been interrupted. This is
            // checked both before and after the exposure query.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            View av = view;
            Map<String, Object> result = null;
            boolean isVisible = false;

            result = AdErrorMessages.getViewExposureInfo(av, context, tracker.attached, tracker.visibilityEnabled, false);
            // A missing map or a missing exposurePercentage key counts as 0.
            float exposurePercentage = 0;
            if (result != null) {
                if (result.get("exposurePercentage") != null) {
                    exposurePercentage = ((Float) result.get("exposurePercentage")).floatValue();
                }
            }
            // For example, 49.9 keeps polling and 50.0 reports visible.
            if (exposurePercentage >= 50) {
                isVisible = true;
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            if (isVisible && callback != null) {
                callback.onVisibilityChanged(true);

                if (tracker != null) {
                    // Stopping from inside the run removes and shuts down this checker's own
                    // executor and removes the attach listener. The current run then completes and
                    // the callback is not called again.
                    stopTracking(tracker);
                }
            }

        }
    }

    public View getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    /**
     * Releases any earlier tracking before replacing viewRef, so the old view loses its attach
     * listener. startTracking then calls releaseTracker again, which returns early because checker
     * is already null.
     */
    public void setView(View view) {
        releaseTracker();
        viewRef = new WeakReference<View>(view);
        addAttachListener();
        startTracking();
    }

    /**
     * Static entry that the checker uses to release the tracker that owns it.
     */
    public static void stopTracking(VisibilityTracker vt) {
        vt.releaseTracker();
    }

}
