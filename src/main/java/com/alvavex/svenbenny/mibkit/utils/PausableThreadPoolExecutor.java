/*
 * Adds a pause gate to ThreadPoolExecutor. pause and resume flip a flag under a lock, and each
 * worker checks that flag in beforeExecute, just before its next task, waiting on a condition
 * while the flag is set. Submitting still works while paused: tasks queue up, or get a worker that
 * then blocks in beforeExecute. resume wakes every waiting worker at once.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose workers can be held back: while paused, a worker that is about to start a
 * task waits until resume() is called. Tasks already running are not interrupted.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private boolean mIsPaused;
    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        mPauseLock.lock();
        try {
            // A loop rather than a single check, because await can return spuriously, and pause
            // may be called again before a woken worker gets the lock.
            while (mIsPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and lets the task run, so an interrupted wait ends the
            // pause for that one worker only.
            t.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    /**
     * Holds back every task that has not started yet.
     */
    public void pause() {
        mPauseLock.lock();
        try {
            mIsPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    /**
     * Lets the held-back tasks start again.
     */
    public void resume() {
        mPauseLock.lock();
        try {
            mIsPaused = false;
            // signalAll rather than signal, since every blocked worker must recheck the flag and
            // go on.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }

    public boolean isPaused() {
        mPauseLock.lock();
        try {
            return mIsPaused;
        } finally {
            mPauseLock.unlock();
        }
    }

    /**
     * True while the pool is neither paused nor shut down.
     */
    public boolean isRunning() {
        // Two separate checks; the pool can be paused or shut down between them.
        return !isPaused() && !isShutdown();
    }
}
