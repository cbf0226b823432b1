/*
 * Wraps a DownloadRunnable as a FutureTask that an executor's priority queue can order by a packed
 * long, larger values first. priority is volatile, so a change made on another thread is seen at
 * the next comparison.
 */
package app.download.task;

import java.util.concurrent.FutureTask;

/**
 * A metadata or vertical download on MIBDownloadService's executor. The executor's priority queue
 * takes the task with the highest priority first; the priority packs the issue priority in its
 * upper 32 bits and the download priority in the lower 32 bits.
 */
public class DownloadFutureTask extends FutureTask<Void> implements Comparable<DownloadFutureTask> {

    public final DownloadRunnable runnable;
    public volatile long priority;

    public DownloadFutureTask(DownloadRunnable runnable, long priority) {
        super(runnable, null);
        this.runnable = runnable;
        this.priority = priority;
    }

    public long getPriority() {
        return priority;
    }

    /**
     * Changes the priority. A task already waiting in the queue keeps its place until the queue
     * next reorders.
     */
    public void setPriority(long priority) {
        this.priority = priority;
    }

    /**
     * The arguments are swapped, so a task of priority 5 compares below one of priority 2, and a
     * queue that takes its least element runs the 5 first.
     */
    @Override
    public int compareTo(DownloadFutureTask other) {
        // higher priority first
        return Long.compare(other.priority, priority);
    }
}
