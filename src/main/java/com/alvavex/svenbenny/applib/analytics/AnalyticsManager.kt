package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus

/**
 * This class is responsible for the analytics of the app. It is also up to the
 * analytics if and when and in which form the server receives the data. The
 * service registers for analytics events on the default EventBus and triggers
 * all analytics logic if they are notified. Moreover it implements the
 * LifecycleCallbacks, so that it could control the lifecycle of the connected
 * analytics modules.
 *
 */
// This must be an ActivityLifecycleCallbacks to control the whole activity lifecycle and to send
// form each activity its event to the handlers.
class AnalyticsManager private constructor() : Application.ActivityLifecycleCallbacks, Cloneable {
    /**
     * Handlers are called in insertion order; a handler added twice receives every callback twice,
     * and removeHandler drops only its first occurrence.
     */
    private val mHandlers: MutableList<AnalyticsHandler>

    /**
     * The manager subscribes to the default EventBus on construction, so the singleton stays
     * registered for the rest of the process.
     */
    init {
        mHandlers = ArrayList()

        // Receives the analytics events posted on the default EventBus.
        EventBus.getDefault().register(this)
    }

    /**
     * Adds a new handler to the manager.
     *
     * @param handler to be added
     */
    fun addHandler(handler: AnalyticsHandler) {
        // The list is a plain ArrayList with no locking, so adding while an event is being
        // dispatched on the background thread can race with the index loops below.
        mHandlers.add(handler)
    }

    /**
     * AnalyticsManager is not cloneable.
     *
     * @throws CloneNotSupportedException always, as the class is a singleton.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        throw CloneNotSupportedException("Class is singleton")
    }

    /**
     * Initializes analytics handler.
     *
     * @param handlers which handle the analytics.
     */
    fun initialize(handlers: Collection<AnalyticsHandler>) {
        // Appends to whatever handlers are already present; calling it twice with the same
        // collection registers every handler twice.
        mHandlers.addAll(handlers)
    }

    /**
     * Forward the creation of the activity to any connected analytics handler.
     *
     * @param activity  the activity which is created.
     * @param savedInstanceState the saved instance state of the activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val handlerCount = mHandlers.size
        // The size is read once before looping, so a handler removed during the loop can cause an
        // IndexOutOfBoundsException, and one added during the loop is not called until the next
        // callback.
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivityCreated(activity, savedInstanceState)
        }
    }

    /**
     * Forwards the destroying of the activity to any connected analytics handler.
     *
     * @param activity which is destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        val handlerCount = mHandlers.size
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivityDestroyed(activity)
        }
    }

    /**
     * Forwards the pausing of the activity to any connected analytics handler.
     *
     * @param activity which is paused.
     */
    override fun onActivityPaused(activity: Activity) {
        val handlerCount = mHandlers.size
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivityPaused(activity)
        }
    }

    /**
     * Forwards the resuming of the activity to any connected analytics handler.
     *
     * @param activity which is resumed.
     */
    override fun onActivityResumed(activity: Activity) {
        val handlerCount = mHandlers.size
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivityResumed(activity)
        }
    }

    /**
     * Forwards the save instance state request of the activity to any connected analytics handler.
     *
     * @param activity the activity which wants to save its instance state.
     * @param outState the save instance state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        val handlerCount = mHandlers.size
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivitySaveInstanceState(activity, outState)
        }
    }

    /**
     * Forwards the start of the activity to any connected analytics handler.
     *
     * @param activity the activity which is started.
     */
    override fun onActivityStarted(activity: Activity) {
        val handlerCount = mHandlers.size
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivityStarted(activity)
        }
    }

    /**
     * Forwards the stopping of the activity to any connected analytics handler.
     *
     * @param activity the activity which is stopped.
     */
    override fun onActivityStopped(activity: Activity) {
        val handlerCount = mHandlers.size
        for (i in 0..handlerCount - 1) {
            mHandlers[i].onActivityStopped(activity)
        }
    }

    /**
     * Sends the event to any connected analytics handler.
     *
     * @param event the event to be send.
     */
    fun onEventBackgroundThread(event: AnalyticsEvent) {
        // EventBus calls this on a background thread, so handlers run off the main thread and must
        // not touch views. Dispatch iterates over a snapshot, so a handler removed meanwhile
        // still receives this event.
        for (handler in mHandlers.toList()) {
            handler.handleEvent(event)
        }
    }

    /**
     * Removes the handler from the manager.
     *
     * @param handler to be removed
     */
    fun removeHandler(handler: AnalyticsHandler) {
        // Matches by equals and removes only the first match; removing a handler that is not
        // present does nothing.
        mHandlers.remove(handler)
    }

    companion object {

        @Volatile private var sAnalyticsManager: AnalyticsManager? = null

        /**
         * Never actually returns null, because the getter creates the instance on first access;
         * the nullable type only forces callers to use safe calls.
         */
        val instance: AnalyticsManager?
            @Synchronized get() {
                // Double-checked creation under the class lock; the outer @Synchronized already
                // serialises every access, so the inner check only repeats it.
                if (sAnalyticsManager == null) {
                    synchronized(AnalyticsManager::class.java) {
                        if (sAnalyticsManager == null) {
                            sAnalyticsManager = AnalyticsManager()
                        }
                    }
                }
                return sAnalyticsManager
            }
    }
}
