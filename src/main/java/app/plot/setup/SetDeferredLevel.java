/*
 * Queued call that keeps an int level and replays putInt with it on the store passed in.
 */
package app.plot.setup;

public class SetDeferredLevel implements DeferredStore.PendingCall {

    public final int level;

    public SetDeferredLevel(DeferredStore deferredStore, int level) {
        this.level = level;
    }

    @Override
    public final void call(LocalStore store) {
        store.putInt(level);
    }
}
