package com.alvavex.svenbenny.applib.util;

import android.util.Pair;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * RxJava Utilities
 *
 */
public class RxUtils {

    /**
     * Apply {@link rx.schedulers.Schedulers#io()} to subscribeOn and
     * apply {@link rx.android.schedulers.AndroidSchedulers#mainThread()} to observeOn to an observable.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // Subscription work runs on the io scheduler, and emissions are delivered on the Android
        // main thread.
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Resubscribe after errors; the error is emitted once the {@code numberOfRetries}-th error occurs.
     * After each earlier error, the next attempt is made after {@code intervalSeconds} seconds.
     * @param numberOfRetries Count of the error that is propagated instead of retried
     * @param intervalSeconds Number of seconds before the next retry
     */
    public static <T> Observable.Transformer<T, T> retryWithLinearDelay(final int numberOfRetries, final int intervalSeconds) {
        // Each error from the source is paired with the next number from the range. An error equal
        // to numberOfRetries is re-emitted, and any other error waits intervalSeconds and then
        // resubscribes. Example: with 3, errors 1 and 2 are retried and error 3 fails the stream.
        return observable -> observable
                .retryWhen(errors -> errors
                        .zipWith(
                                Observable.range(1, numberOfRetries + 2),
                                (Func2<Throwable, Integer, Pair<Throwable, Integer>>) Pair::new
                        )
                        .flatMap(errRetryCount -> {
                            if (errRetryCount.second == numberOfRetries) {
                                return Observable.error(errRetryCount.first);
                            } else {
                                return Observable.timer(intervalSeconds, TimeUnit.SECONDS);
                            }
                        })
                );
    }
}
