/*
 * Adapts a PlotService to the LocalStore interface by passing each call to the same-named method
 * on target and returning its result unchanged. Nothing is queued or checked here, so calls reach
 * the service at once and in the caller's order; being a LocalStore, it can serve as the store
 * that DeferredStore.drain replays into.
 */
package app.plot.setup;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.location.PlotService;
import com.calravik.retail.android.internal.util.Observable2;

import java.util.Collection;

public final class StoreForwarder implements LocalStore {
    /**
     * The constructor does not check it for null, so a null service surfaces only when the first
     * call is forwarded.
     */
    public final PlotService target;

    public StoreForwarder(PlotService target) {
        this.target = target;
    }

    @Override
    public final void open() {
        target.open();
    }

    @Override
    public final void putInt(int value) {
        target.putInt(value);
    }

    @Override
    public final void putLong(long value) {
        target.putLong(value);
    }

    @Override
    public final void remove(String key) {
        target.remove(key);
    }

    @Override
    public final void putString(String key, String value) {
        target.putString(key, value);
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        target.putBoolean(key, value);
    }

    @Override
    public final void commit() {
        target.commit();
    }

    @Override
    public final void removeKey(String key) {
        target.removeKey(key);
    }

    @Override
    public final void removeEntry(String key) {
        target.removeEntry(key);
    }

    @Override
    public final boolean isEnabled() {
        // Reports the service's own state; no value is cached here.
        return target.isEnabled();
    }

    @Override
    public final void flush() {
        target.flush();
    }

    @Override
    public final Collection<NotificationTrigger> getTriggers() {
        return target.getTriggers();
    }

    @Override
    public final Collection<Geotrigger> getGeotriggers() {
        return target.getGeotriggers();
    }

    @Override
    public final Collection<SentNotification> getSentNotifications() {
        return target.getSentNotifications();
    }

    @Override
    public final Collection<SentGeotrigger> getSentGeotriggers() {
        return target.getSentGeotriggers();
    }

    /**
     * Unlike DeferredStore, there is no initialization check here; whatever the service returns or
     * throws passes straight to the caller.
     */
    @Override
    public final Observable2<Long> getLastUpdate() {
        return target.getLastUpdate();
    }

    @Override
    public final void reset() {
        target.reset();
    }

    @Override
    public final void start() {
        target.start();
    }

    @Override
    public final void stop() {
        target.stop();
    }
}
