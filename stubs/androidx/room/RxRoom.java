/*
 * Stand-in for androidx.room.RxRoom from room-rxjava2 (not served by the registry at 2.2.5):
 * only createSingle, which the Room-generated DAO code calls for its Single queries. The query
 * runs when the Single is subscribed to, on the subscriber's scheduler.
 */
package androidx.room;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public class RxRoom {

    public static <T> Single<T> createSingle(final Callable<T> callable) {
        return Single.fromCallable(callable);
    }
}
