/*
 * Buffers LocalStore calls until a real store is supplied, then replays them in order and forwards
 * later ones directly. Most write methods wrap themselves in a PendingCall and pass through
 * enqueue, which appends to pending while accepting is true. drain sets target once and empties
 * the queue, clearing accepting only when it sees the queue empty under lock, so each earlier call
 * is replayed and each later one is dispatched at once. Read methods bypass the queue: before
 * drain they return empty lists or false, while putLong and getLastUpdate throw.
 */
package app.plot.setup;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Observable2;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class DeferredStore implements LocalStore {
    /**
     * Guards target, accepting and pending together; it is never held while a call runs on the
     * target.
     */
    public final Object lock = new Object();

    public LocalStore target = null;
    /**
     * Stays true until drain sees pending empty; from then on enqueue dispatches directly.
     */
    public boolean accepting = true;
    /**
     * FIFO order: enqueue appends at the tail and drain takes from the head.
     */
    public LinkedList<PendingCall> pending = new LinkedList<PendingCall>();

    public final void drain(LocalStore store) {
        synchronized (lock) {
            // A second drain throws, so target is set at most once.
            if (target != null) {
                throw new IllegalStateException("Target already set");
            }
            target = store;
        }

        // Calls run with the lock released; any enqueued meanwhile join the tail and are replayed
        // by this same loop, in order.
        while (true) {
            PendingCall pc = null;
            synchronized (lock) {
                if (pending.isEmpty()) {
                    // Clearing accepting under the same lock as the empty check leaves no moment
                    // where a new call is queued but never replayed.
                    accepting = false;
                    break;
                } else {
                    pc = pending.removeFirst();
                }
            }

            pc.call(target);
        }
    }

    @Override
    public final void open() {
        enqueue(new StartDeferred(this));
    }

    @Override
    public final void putInt(int level) {
        enqueue(new SetDeferredLevel(this, level));
    }

    @Override
    public final void putLong(long value) {
        // Not queued: this throws until drain has set target, even though other writes are
        // buffered.
        LocalStore t = this.target;
        if (t == null) {
            throw new IllegalStateException("Initialization not complete");
        }
        t.putLong(value);
    }

    @Override
    public final void remove(String key) {
        enqueue(new PendingCall() {
            @Override
            public final void call(LocalStore store) {
                store.remove(key);
            }
        });
    }

    @Override
    public final void putString(final String key, final String value) {
        enqueue(new PendingCall() {
            @Override
            public final void call(LocalStore store) {
                store.putString(key, value);
            }
        });
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        enqueue(new SetDeferredFlag(this, key, value));
    }

    @Override
    public final void commit() {
        enqueue(new FlushDeferred(this));
    }

    @Override
    public final void removeKey(String key) {
        enqueue(new RemoveDeferred(this, key));
    }

    // Queues the call until a target is set, otherwise runs it right away.
    public final void enqueue(PendingCall pc) {
        boolean dispatch = false;
        synchronized (lock) {
            if (accepting) {
                pending.add(pc);
            } else {
                dispatch = true;
            }
        }
        if (dispatch) {
            pc.call(target);
        }
    }

    @Override
    public final void removeEntry(String key1) {
        enqueue(new ClearDeferred(this, key1));
    }

    @Override
    public final boolean isEnabled() {
        LocalStore t = this.target;
        if (t == null) {
            return false;
        }
        return t.isEnabled();
    }

    @Override
    public final void flush() {
        enqueue(new CloseDeferred(this));
    }

    @Override
    public final Collection<NotificationTrigger> getTriggers() {
        // Before drain, this and the sibling getters return an empty immutable list.
        LocalStore t = this.target;
        return (t != null) ? t.getTriggers() : Collections.<NotificationTrigger>emptyList();
    }

    @Override
    public final Collection<Geotrigger> getGeotriggers() {
        LocalStore t = this.target;
        return (t != null) ? t.getGeotriggers() : Collections.<Geotrigger>emptyList();
    }

    @Override
    public final Collection<SentNotification> getSentNotifications() {
        LocalStore t = this.target;
        return (t != null) ? t.getSentNotifications() : Collections.<SentNotification>emptyList();
    }

    @Override
    public final Collection<SentGeotrigger> getSentGeotriggers() {
        LocalStore t = this.target;
        return (t != null) ? t.getSentGeotriggers() : Collections.<SentGeotrigger>emptyList();
    }

    @Override
    public final Observable2<Long> getLastUpdate() {
        // Unlike the list getters, there is no fallback value here.
        LocalStore t = this.target;
        if (t == null) {
            throw new IllegalStateException("Initialization not complete");
        }
        return t.getLastUpdate();
    }

    @Override
    public final void reset() {
        enqueue(new ResetDeferred(this));
    }

    @Override
    public final void start() {
        // Queues a StopDeferred, whose call replays start on the target.
        enqueue(new StopDeferred(this));
    }

    @Override
    public final void stop() {
        enqueue(new PendingCall() {
            @Override
            public final void call(LocalStore store) {
                store.stop();
            }
        });
    }

    public interface PendingCall {

        void call(LocalStore store);
    }
}
