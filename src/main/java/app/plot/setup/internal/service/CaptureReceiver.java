/*
 * Turns a service request into a blocking call that returns a list of Parcelables arriving in a
 * broadcast for action. awaitResult registers this receiver, starts the service and waits up to
 * two seconds on signal; onReceive stores the list from the "value" extra and wakes the waiter.
 * The caller gets that list, or an empty list on timeout or interruption.
 */
package app.plot.setup.internal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CaptureReceiver extends BroadcastReceiver {

    public final Context context;
    public final String action;
    public final Intent intent;

    public final Lock lock = new ReentrantLock();
    public final Condition signal = lock.newCondition();
    public volatile List<Parcelable> results = null;

    public CaptureReceiver(Context context, String action, Intent intent) {
        this.context = context;
        this.action = action;
        this.intent = intent;
    }

    public final Object awaitResult() {
        // Blocks for up to two seconds, so the main thread is rejected.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
        }

        IntentFilter filter = new IntentFilter(action);
        context.registerReceiver(this, filter);

        // The lock is taken before the service starts, so onReceive cannot signal until await has
        // released it, and a fast reply is not lost.
        lock.lock();
        try {
            context.startService(this.intent);
            signal.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {

        } finally {
            lock.unlock();
        }

        context.unregisterReceiver(this);

        List<Parcelable> received = results;
        if (received != null) {
            return received;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        lock.lock();
        try {
            // Lets the Parcelable classes in the extras be created with this class's loader.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            this.results = intent.getParcelableArrayListExtra("value");
            signal.signalAll();
        } catch (Exception ex) {
            Logger2.error(context, "Plot/CaptureReceiver", "Unhandled exception", ex);
        } finally {
            lock.unlock();
        }
    }
}
