/*
 * Queued call that replays start on the store passed in.
 */
package app.plot.setup;

public class StopDeferred implements DeferredStore.PendingCall {

    public StopDeferred(DeferredStore store) {
    }

    @Override
    public final void call(LocalStore store) {
        store.start();
    }
}
