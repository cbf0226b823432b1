/*
 * Queued call that replays open on the store passed in.
 */
package app.plot.setup;

public class StartDeferred implements DeferredStore.PendingCall {

    public StartDeferred(DeferredStore deferredStore) {
    }

    @Override
    public final void call(LocalStore store) {
        store.open();
    }
}
