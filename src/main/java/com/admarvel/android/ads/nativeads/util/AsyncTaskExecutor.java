/*
 * Runs AsyncTasks on a shared pool of numbered threads. Before API level 11, where
 * executeOnExecutor does not exist, it falls back to plain execute.
 */
package com.admarvel.android.ads.nativeads.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.admarvel.android.ads.internal.Version;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    public static final int CORE_POOL_SIZE = 10;
    public static final int MAX_POOL_SIZE = 128;
    public static final int KEEP_ALIVE_TIME = 1;
    public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    /**
     * Once the 10 core threads are busy, new tasks fill this 20-slot queue first. Only then are
     * extra threads started, up to 128. A task that arrives when all 128 threads are busy and the
     * queue is full is rejected.
     */
    public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(20);

    public static final ThreadFactory threadFactory = new NamedThreadFactory();

    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, KEEP_ALIVE_UNIT, workQueue, threadFactory);

    public static class NamedThreadFactory implements ThreadFactory {
        public final AtomicInteger threadNumber = new AtomicInteger(1);

        private NamedThreadFactory() {
        }

        @Override
        public Thread newThread(final Runnable r) {
            // The counter starts at 1 and runs for the life of the process, so threads are named
            // AsyncTask #1, AsyncTask #2, and so on.
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    }

    @SuppressLint("NewApi")
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeAsync(
            final AsyncTask<Params, Progress, Result> task, final Params... params) {
        if (Version.getAndroidSDKVersion() >= 11) {
            // Submission happens on a new plain thread. executeAsync therefore returns before the
            // task is queued, and any rejection is thrown on that thread, not to the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(getExecutor(), params);
                }
            }).start();
        } else {
            task.execute(params);
        }
        return task;
    }

    public static ThreadPoolExecutor getExecutor() {
        return executor;
    }

}
