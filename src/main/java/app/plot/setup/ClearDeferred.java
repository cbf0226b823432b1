/*
 * Queued call that replays removeEntry with its saved key on the store passed in.
 */
package app.plot.setup;

public class ClearDeferred implements DeferredStore.PendingCall {

    public final String key;

    public ClearDeferred(DeferredStore store, String key) {
        this.key = key;
    }

    @Override
    public final void call(LocalStore store) {
        store.removeEntry(key);
    }
}
