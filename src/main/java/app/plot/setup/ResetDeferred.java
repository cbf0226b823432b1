/*
 * Queued call that replays reset on the store passed in.
 */
package app.plot.setup;

public class ResetDeferred implements DeferredStore.PendingCall {

    public ResetDeferred(DeferredStore deferredStore) {
    }

    @Override
    public final void call(final LocalStore store) {
        store.reset();
    }
}
