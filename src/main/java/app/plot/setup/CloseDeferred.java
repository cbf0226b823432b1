/*
 * Queued call that replays flush on the store passed in.
 */
package app.plot.setup;

public class CloseDeferred implements DeferredStore.PendingCall {

    public CloseDeferred(DeferredStore store) {
    }

    @Override
    public final void call(LocalStore store) {
        store.flush();
    }
}
