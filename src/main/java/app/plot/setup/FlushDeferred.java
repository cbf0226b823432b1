/*
 * Queued call that replays commit on the store passed in.
 */
package app.plot.setup;

public class FlushDeferred implements DeferredStore.PendingCall {

    public FlushDeferred(DeferredStore store) {
    }

    @Override
    public final void call(LocalStore store) {
        store.commit();
    }
}
