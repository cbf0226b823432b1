/*
 * Runs queued Listener tasks one at a time on a single background HandlerThread, with one database
 * connection opened for each batch. Callers add a task under the shared lock and then post message
 * 0. The worker's handler drains the list until it is empty and marks the queue as draining, so
 * hasPendingWork stays true from the moment a task is removed until the batch ends. Only enqueue
 * creates the worker, so tasks given to addTask before any enqueue wait in the list until a worker
 * exists.
 */
package com.calravik.retail.android.internal.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.Logger2;

import java.util.LinkedList;

public class DatabaseTaskQueue implements LocationUpdateRegistry {
    public final Context context;
    public final DatabaseHelper databaseProvider;
    /**
     * Stays null until the worker's looper is prepared, and notifyWorker drops its post while it
     * is null; the worker's own first message picks up those tasks.
     */
    public Handler handler;
    public final Object lock;
    public final LinkedList<Listener> pendingTasks;
    /**
     * Guarded by lock; set when a task is taken and cleared only after the whole batch ends.
     */
    public boolean draining;
    public HandlerThread workerThread;

    public DatabaseTaskQueue(DatabaseHelper databaseProvider, Context context) {
        this.pendingTasks = new LinkedList<>();
        this.draining = false;
        this.lock = new Object();
        this.context = context;
        this.databaseProvider = databaseProvider;
    }

    /**
     * The caller must hold lock, so two concurrent enqueue calls cannot both see null and start
     * two threads.
     */
    private void startWorker() {
        if (workerThread != null)
            return;
        workerThread = new TaskWorkerThread();
        workerThread.start();
    }

    private void notifyWorker() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public final void enqueue(Listener listener) {
        synchronized (lock) {
            startWorker();
            pendingTasks.add(listener);
        }
        notifyWorker();
    }

    @Override
    public final boolean hasPendingWork() {
        // True while a batch is running or tasks are still queued.
        synchronized (lock) {
            return draining || !pendingTasks.isEmpty();
        }
    }

    @Override
    public final void addTask(Listener listener) {
        synchronized (lock) {
            pendingTasks.add(listener);
        }
        notifyWorker();
    }

    public class TaskWorkerThread extends HandlerThread {
        public TaskWorkerThread() {
            super("plot");
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void onLooperPrepared() {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (lock) {
                        // Every add posts its own message, so this return skips opening the
                        // database when an earlier message already drained the list.
                        if (pendingTasks.isEmpty()) {
                            return;
                        }
                    }
                    try {
                        SQLiteDatabase database = databaseProvider.open();
                        try {
                            while (true) {
                                Listener task;
                                synchronized (lock) {
                                    if (pendingTasks.isEmpty()) {
                                        break;
                                    }
                                    // The task is removed under the lock but run outside it, so
                                    // adds never block on a running task, and tasks added
                                    // mid-batch run in this same batch.
                                    task = pendingTasks.removeFirst();
                                    DatabaseTaskQueue.this.draining = true;
                                }
                                task.getClass().getName();
                                // If a task throws, the loop ends, the finally block still closes
                                // the connection and clears draining, and the outer catch logs the
                                // error; any tasks still in the list wait for the next message.
                                task.execute();
                            }
                        } finally {
                            if (database != null) {
                                try {
                                    database.close();
                                } catch (Exception e) {
                                    Logger2.logError(context, "Plot/BasicDatabaseInitializationService", "Failed to close DB connection", e);
                                }
                            }
                            synchronized (lock) {
                                DatabaseTaskQueue.this.draining = false;
                            }
                        }
                    } catch (Throwable th) {
                        Logger2.logError(context, "Plot/BasicDatabaseInitializationService", "Unhandled exception in onPostExecute", th);
                    }
                }
            };
            handler.sendEmptyMessage(0);
        }
    }
}
