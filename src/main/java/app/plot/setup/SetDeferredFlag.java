/*
 * Queued call that keeps a key and a boolean and replays putBoolean with them on the store passed
 * in.
 */
package app.plot.setup;

public class SetDeferredFlag implements DeferredStore.PendingCall {

    public final String key;
    public final boolean value;

    public SetDeferredFlag(DeferredStore store, String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final void call(LocalStore store) {
        store.putBoolean(key, value);
    }
}
