/*
 * Fans analytics out to a list of registered handlers. When the single instance is built it
 * subscribes to the default greenrobot EventBus, and each AnalyticsEvent posted there reaches
 * onEventBackgroundThread, which passes it to the handlers in list order. The same list receives
 * each activity lifecycle callback, so the manager must be registered with the Application as
 * ActivityLifecycleCallbacks for handlers to see activities start, resume, pause and stop.
 * Handlers are added and removed only through the manager, and both dispatch paths read the same
 * list.
 */
package com.alvavex.designd.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus

class AnalyticsManager private constructor()
    : Application.ActivityLifecycleCallbacks {

    /**
     * Duplicates are kept, so a handler added twice gets every event and callback twice;
     * removeHandler drops only the first occurrence.
     */
    val handlers: MutableList<AnalyticsHandler> = mutableListOf()


    init {
        // Subscription happens once, in the private constructor, and nothing here unregisters it,
        // so the instance stays subscribed for the life of the process.
        EventBus.getDefault().register(this)
    }

    private object SingletonHolder {
        val managerInstance = AnalyticsManager()
    }

    companion object {
        /**
         * Reading instance the first time initialises the holder object, which constructs the
         * manager.
         */
        val instance: AnalyticsManager by lazy { SingletonHolder.managerInstance }
    }

    fun addHandler(handler: AnalyticsHandler) {
        handlers.add(handler)
    }

    fun addHandlers(handlers: Collection<AnalyticsHandler>) {
        this.handlers.addAll(handlers)
    }

    fun removeHandler(handler: AnalyticsHandler) {
        handlers.remove(handler)
    }

    fun onEventBackgroundThread(event: AnalyticsEvent) {
        // Dispatch iterates over a snapshot, so a handler removed during dispatch still receives
        // this event.
        for (handler in handlers.toList()) handler.handleEvent(event)
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Lifecycle dispatch walks the live list by index, unlike event dispatch, so handlers are
        // called in insertion order.
        for (i in handlers.indices) handlers[i].onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        for (i in handlers.indices) handlers[i].onActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        for (i in handlers.indices) handlers[i].onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        for (i in handlers.indices) handlers[i].onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        for (i in handlers.indices) handlers[i].onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        for (i in handlers.indices) handlers[i].onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        for (i in handlers.indices) handlers[i].onActivityStopped(activity)
    }

}
