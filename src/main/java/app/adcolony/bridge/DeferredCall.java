package app.adcolony.bridge;

import org.json.JSONObject;

/**
 * Runs a deferred dispatch of an event on its message dispatcher.
 */
public class DeferredCall implements Runnable {

    public final MessageDispatcher target;
    public final String eventName;
    public final JSONObject params;

    /**
     * Stores the target, event name and params so the dispatch can run later, for example when
     * posted to another thread.
     */
    public DeferredCall(MessageDispatcher target, String eventName, JSONObject params) {
        super();
        this.target = target;
        this.eventName = eventName;
        this.params = params;
    }

    @Override
    public void run() {
        target.dispatch(eventName, params);
    }

}
