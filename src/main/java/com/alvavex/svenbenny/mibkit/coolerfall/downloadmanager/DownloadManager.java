/*
 * Runs download requests on a fixed-size thread pool whose queue orders them by priority and then
 * by the order they were added. add() wraps each request in a Job inside a DownloadTask and
 * records it in tasks under a new id. done() removes the task again once it completes or is
 * cancelled. A Job makes up to retryTime+1 attempts, resumes from the temp file's length with
 * ranged responses, throttles progress reports, and posts every callback to the main thread
 * through handler.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads files on its own thread pool with resume, retries and progress callbacks. Requests
 * wait in a queue ordered by {@link Priority}; each gets an id for {@link #isDownloading(int)} and
 * {@link #cancel(int)}. The file is written to destination + ".tmp" and renamed when complete.
 */
public class DownloadManager {

    /**
     * Holds the application context rather than the caller's context; it stays null when none was
     * given, and then every network type is allowed.
     */
    public final Context context;
    public final Downloader downloader;
    public final Logger logger;
    public final ThreadPoolExecutor executor;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Increasing stamp used in compareTo so that tasks of equal priority run in the order they
     * were added.
     */
    public final AtomicLong sequence = new AtomicLong();
    /**
     * Maps ids to tasks that are queued or running; a ConcurrentHashMap because pool threads
     * remove entries in done() while callers iterate and add.
     */
    public final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();

    DownloadManager(Builder builder) {
        context = builder.context != null ? builder.context.getApplicationContext() : null;
        downloader = builder.downloader;
        logger = builder.logger;
        // A size of 0 or less becomes 1. Core and maximum sizes are equal because the unbounded
        // queue never makes the pool grow beyond its core size anyway.
        int size = Math.max(1, builder.threadPoolSize);
        executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        // Idle threads, core ones included, end after 30 seconds, so an unused manager holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a request. A request for a URL that is still queued or running is not added twice:
     * the id of the one in progress is returned.
     *
     * @return the id of the download
     */
    public int add(DownloadRequest request) {
        // Only unfinished tasks count, so a URL can be downloaded again after its earlier task
        // completed, failed or was cancelled.
        for (DownloadTask task : tasks.values()) {
            if (task.request.url.equals(request.url) && !task.isDone()) {
                log("already downloading " + request.url);
                return task.request.downloadId;
            }
        }
        int id = nextId.getAndIncrement();
        request.downloadId = id;
        // The task, not the Job, goes to the pool so that the PriorityBlockingQueue can order it
        // through DownloadTask.compareTo.
        DownloadTask task = new DownloadTask(new Job(request), sequence.getAndIncrement());
        tasks.put(id, task);
        log("add download " + id + ": " + request.url);
        executor.execute(task);
        return id;
    }

    /** True while the request is queued or running. */
    public boolean isDownloading(int downloadId) {
        DownloadTask task = tasks.get(downloadId);
        return task != null && !task.isDone();
    }

    /**
     * Stops the request and forgets it; no callback follows. Unknown or finished ids are ignored
     * apart from being forgotten.
     */
    public void cancel(int downloadId) {
        // The entry is removed first, so the id is forgotten even when the task has already
        // finished.
        DownloadTask task = tasks.remove(downloadId);
        if (task != null && !task.isDone()) {
            log("cancel download " + downloadId);
            // The flag makes the Job return at its next check without calling onFailure.
            // cancel(true) interrupts a running thread, and executor.remove drops a task that has
            // not started yet.
            task.job.cancelled = true;
            task.cancel(true);
            executor.remove(task);
            // Deleting the partial file means a later request for the same destination starts from
            // byte 0.
            new File(task.request.destinationFilePath + ".tmp").delete();
        }
    }

    /** Cancels every request and stops the pool. */
    public void release() {
        // Each cancel removes its entry while this loop runs; ConcurrentHashMap's iterator
        // tolerates that.
        for (Integer id : tasks.keySet()) {
            cancel(id);
        }
        executor.shutdownNow();
    }

    void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * allowedTypes is a bit set of DownloadRequest.NETWORK_WIFI and NETWORK_MOBILE. Ethernet
     * counts as Wi-Fi and any other connected type counts as mobile, so a request allowing only
     * Wi-Fi gets false on a cellular connection.
     */
    boolean isNetworkAllowed(int allowedTypes) {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        boolean wifi = type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
        return wifi ? (allowedTypes & DownloadRequest.NETWORK_WIFI) != 0
                : (allowedTypes & DownloadRequest.NETWORK_MOBILE) != 0;
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * One request on the pool. Ordered by priority (HIGH first), then by the order of adding.
     */
    public class DownloadTask extends FutureTask<Void> implements Comparable<DownloadTask> {

        public final Job job;
        public final DownloadRequest request;
        public final long order;

        DownloadTask(Job job, long order) {
            super(job, null);
            this.job = job;
            this.request = job.request;
            this.order = order;
        }

        @Override
        protected void done() {
            // FutureTask calls done() on completion, on failure and on cancel, so finished tasks
            // always leave the map.
            tasks.values().remove(this);
        }

        @Override
        public int compareTo(DownloadTask other) {
            // A larger priority ordinal sorts first; for equal ordinals the lower order number,
            // meaning the earlier add, goes first.
            int byPriority = other.request.priority.ordinal() - request.priority.ordinal();
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }

    /**
     * The transfer of one request, with its retries.
     */
    public class Job implements Runnable {

        public final DownloadRequest request;
        public volatile boolean cancelled;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            download(request);
        }

        void download(final DownloadRequest request) {
            final int id = request.downloadId;
            final DownloadCallback callback = request.downloadCallback;
            // Each job works on its own instance from copy() instead of the shared downloader.
            Downloader connection = downloader.copy();
            File destination = new File(request.destinationFilePath);
            File temp = new File(request.destinationFilePath + ".tmp");
            // status and message keep the last attempt's outcome, which becomes onFailure's
            // arguments if every attempt fails.
            int status = -1;
            String message = "download failed";
            boolean started = false;

            // retryTime 2 gives attempts 0, 1 and 2, with a sleep of retryIntervalMillis before
            // attempts 1 and 2.
            for (int attempt = 0; attempt <= request.retryTime; attempt++) {
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (attempt > 0) {
                    log("retry download " + id);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRetry(id);
                        }
                    });
                    try {
                        Thread.sleep(request.retryIntervalMillis);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause means the task was cancelled or the pool
                        // shut down, so the job ends without a callback.
                        return;
                    }
                }
                if (!isNetworkAllowed(request.allowedNetworkTypes)) {
                    status = -1;
                    message = "network type not allowed";
                    // A disallowed network uses up an attempt without connecting.
                    continue;
                }
                try {
                    File parent = destination.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Unable to create " + parent);
                    }
                    // A temp file left by an earlier attempt or run sets the resume offset; for
                    // example, 1000 bytes on disk asks for data from byte 1000.
                    long offset = temp.exists() ? temp.length() : 0;
                    status = connection.start(request.url, offset);
                    boolean append;
                    // Appending happens only when the server answers a resume with 206. A plain
                    // 200, or any other 2xx, sends the whole file again, so the temp file is
                    // overwritten from byte 0.
                    if (status == 206 && offset > 0) {
                        append = true;
                    } else if (status >= 200 && status < 300) {
                        append = false;
                        offset = 0;
                    } else {
                        connection.close();
                        if (status == 416) {
                            // the partial file is no use any more
                            temp.delete();
                        }
                        message = "HTTP " + status;
                        // Client errors other than 408, 416 and 429 end the retries at once; those
                        // three, server errors and any other non-2xx status are tried again.
                        if (status >= 400 && status < 500 && status != 408 && status != 416 && status != 429) {
                            break;
                        }
                        continue;
                    }
                    long length = connection.contentLength();
                    // With a resume from byte 1000 and a content length of 500, total is 1500; an
                    // unknown length gives -1.
                    final long total = length < 0 ? -1 : offset + length;
                    // onStart is posted only once per request, even when later attempts reconnect.
                    if (!started) {
                        started = true;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStart(id, total);
                            }
                        });
                    }
                    long written = offset;
                    // Starting at 0 makes the first chunk always report, because the current time
                    // is far past 0.
                    long lastReport = 0;
                    InputStream in = connection.byteStream();
                    OutputStream out = new FileOutputStream(temp, append);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (cancelled || Thread.currentThread().isInterrupted()) {
                                // The finally block still closes both streams; the partial temp
                                // file is left behind and no callback follows.
                                return;
                            }
                            out.write(buffer, 0, read);
                            written += read;
                            long now = System.currentTimeMillis();
                            if (now - lastReport >= request.progressIntervalMillis) {
                                lastReport = now;
                                final long progress = written;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(id, progress, total);
                                    }
                                });
                            }
                        }
                    } finally {
                        out.close();
                        connection.close();
                    }
                    // A short body is retried instead of being renamed; the temp file keeps what
                    // arrived, so the next attempt can resume from there.
                    if (total != -1 && written != total) {
                        message = "connection closed after " + written + " of " + total + " bytes";
                        continue;
                    }
                    // renameTo may not replace an existing file, so an old destination is deleted
                    // first.
                    if (destination.exists() && !destination.delete()) {
                        throw new IOException("Unable to replace " + destination);
                    }
                    if (!temp.renameTo(destination)) {
                        throw new IOException("Unable to move " + temp + " to " + destination);
                    }
                    final long done = written;
                    final String path = destination.getAbsolutePath();
                    log("download " + id + " complete: " + path);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A final progress report of done out of done is sent before
                            // onSuccess, since the throttled reports may have skipped the last
                            // chunk.
                            callback.onProgress(id, done, done);
                            callback.onSuccess(id, path);
                        }
                    });
                    return;
                } catch (IOException e) {
                    connection.close();
                    message = e.getMessage() != null ? e.getMessage() : e.toString();
                    log("download " + id + " attempt failed: " + message);
                }
            }
            // A job cancelled during its last attempt ends here without calling onFailure.
            if (cancelled) {
                return;
            }
            final int code = status;
            final String reason = message;
            log("download " + id + " failed: " + reason);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(id, code, reason);
                }
            });
        }
    }

    public static class Builder {
        Context context;
        Downloader downloader;
        /**
         * Default pool size; build() makes a downloader mandatory.
         */
        int threadPoolSize = 3;
        Logger logger;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            if (downloader == null) {
                throw new IllegalStateException("a downloader is required");
            }
            return new DownloadManager(this);
        }
    }
}
