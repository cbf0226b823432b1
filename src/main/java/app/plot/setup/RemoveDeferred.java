/*
 * Queued call that replays removeKey with its saved key on the store passed in.
 */
package app.plot.setup;

public class RemoveDeferred implements DeferredStore.PendingCall {

    public final String key;

    public RemoveDeferred(DeferredStore store, String key) {
        this.key = key;
    }

    @Override
    public final void call(LocalStore store) {
        store.removeKey(key);
    }
}
