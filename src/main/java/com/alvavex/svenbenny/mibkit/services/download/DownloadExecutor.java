/*
 * Runs download tasks on a pausable thread pool and tracks which DownloadFutureTask objects are
 * executing, so metadata and vertical downloads can be found by their keys whether pending or
 * running. beforeExecute adds each task to runningTasks and afterExecute removes it. A task is
 * therefore either there or in the pool's work queue, which holds only tasks not yet started.
 * After each task, afterExecute reports cancellation to the service, checks the connection, and
 * fires queueCompleteListener once nothing is queued or running. Both hooks throw
 * IllegalArgumentException for any Runnable that is not a DownloadFutureTask.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PausableThreadPoolExecutor;

import app.download.task.DownloadFutureTask;
import app.download.task.MetadataDownloadRunnable;
import app.download.task.VerticalDownloadRunnable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class DownloadExecutor extends PausableThreadPoolExecutor {

    /**
     * A concurrent queue, because beforeExecute and afterExecute run on the pool's worker threads,
     * possibly several at once.
     */
    public ConcurrentLinkedQueue<DownloadFutureTask> runningTasks = new ConcurrentLinkedQueue<DownloadFutureTask>();

    public final MIBDownloadService service;

    /**
     * Optional; while it is null, afterExecute skips the completion callback.
     */
    public OnQueueComplete queueCompleteListener;

    public DownloadExecutor(MIBDownloadService service, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.service = service;
    }
    
    /**
     * A running task is returned before any queued one with the same URL, and null if neither
     * matches; issueMetadataUrl must not be null, since equals is called on it.
     */
    public DownloadFutureTask findMetadataTask(String issueMetadataUrl) {
        //Check the running tasks
        for (final DownloadFutureTask runningTask : runningTasks) {
            if (MetadataDownloadRunnable.class.isInstance(runningTask.runnable) && issueMetadataUrl.equals(runningTask.runnable.url)) {
                return runningTask;
            }
        }

        //Check the tasks that are in the queue, but not running
        for (final Runnable runnable : this.getQueue()) {
            // The cast assumes the work queue holds only DownloadFutureTask objects, which
            // beforeExecute also requires.
            final DownloadFutureTask queuedTask = (DownloadFutureTask)runnable;
            if (MetadataDownloadRunnable.class.isInstance(queuedTask.runnable) && issueMetadataUrl.equals(queuedTask.runnable.url)) {
                return queuedTask;
            }
        }

        //Failed to find the task
        return null;
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        if (r instanceof DownloadFutureTask) {
            final DownloadFutureTask dft = (DownloadFutureTask) r;

            // Removed before the outcome checks, so the task no longer counts as running when the
            // queue-complete check below runs.
            runningTasks.remove(dft);

            try {
                // get() surfaces the task's outcome: a failure arrives as ExecutionException and
                // is only logged, while a cancellation arrives as CancellationException and is
                // reported to the service.
                dft.get();
            } catch (final InterruptedException e) {
                LogUtils.e("DownloadExecutor", "Execution was interrupted", e);
            } catch (final ExecutionException e) {
                LogUtils.e("DownloadExecutor", "Execution failed", e);
            } catch (CancellationException e) {
                //Mark this as a cancellation failure
                service.failDownloadFutureTask(dft, 4);
            }
            finally {
                // Runs whatever the outcome, so the service learns of a lost connection after any
                // finished task.
                if (!service.isConnectionAvailable()) {
                    //The connection is gone, let the service handle the disconnect
                    service.setConnectionAvailable(false);
                    service.onDisconnected();
                }
            }
        } else {
            // Thrown only after super.afterExecute has run, and only for a Runnable that is not a
            // DownloadFutureTask.
            throw new IllegalArgumentException();
        }

        //Call the complete event only when no task is waiting in the queue or running
        if (queueCompleteListener != null && this.getQueue().isEmpty() && runningTasks.isEmpty()) {
            // Example: with one task running and none queued, finishing it empties both and fires
            // the listener; if another task is still queued, nothing fires.
            queueCompleteListener.onQueueComplete();
        }
    }

    /**
     * Matches on both keys; the verticalLink argument is compared with the task's verticalName
     * field, and neither argument may be null.
     */
    public DownloadFutureTask findVerticalTask(String issueMetadataUrl, String verticalLink) {
        //Check the running tasks
        for (final DownloadFutureTask runningTask : runningTasks) {
            if (VerticalDownloadRunnable.class.isInstance(runningTask.runnable)) {
                final VerticalDownloadRunnable vdr = (VerticalDownloadRunnable)runningTask.runnable;
                if (issueMetadataUrl.equals(vdr.url) && verticalLink.equals(vdr.verticalName)) {
                    return runningTask;
                }
            }
        }

        //Check the tasks that are in the queue, but not running
        for (final Runnable runnable : this.getQueue()) {
            final DownloadFutureTask queuedTask = (DownloadFutureTask) runnable;
            if (VerticalDownloadRunnable.class.isInstance(queuedTask.runnable)) {
                final VerticalDownloadRunnable vdr = (VerticalDownloadRunnable) queuedTask.runnable;
                if (issueMetadataUrl.equals(vdr.url) && verticalLink.equals(vdr.verticalName)) {
                    return queuedTask;
                }
            }
        }

        //Failed to find the task
        return null;
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        if (r instanceof DownloadFutureTask) {
            final DownloadFutureTask dft = (DownloadFutureTask) r;
            // Added before super.beforeExecute, so the task counts as running from the moment a
            // worker picks it up.
            runningTasks.add(dft);
        } else {
            throw new IllegalArgumentException();
        }
        super.beforeExecute(t, r);
    }

    /**
     * Example: 2 queued and 0 running gives true; 0 queued gives false whatever is running.
     */
    public boolean hasQueuedWithoutRunning() {
        return !this.getQueue().isEmpty() && runningTasks.isEmpty();
    }

    /**
     * Called from afterExecute when both the work queue and runningTasks are empty.
     */
    public interface OnQueueComplete {
        void onQueueComplete();
    }
}
