/*
 * Extracts zip archives into folders on a background thread pool and reports start, per-entry
 * progress and completion through the default EventBus. extractMibToFolder derives a target folder
 * when none is given, refuses an archive path that is already running or queued, and submits a
 * DecompressTask. The pool's hooks keep mCurrentTask pointing at the running task for that
 * duplicate check. Each task wipes its target, extracts every entry, checks for a marker file
 * chosen by extension, then deletes either the partial folder or, optionally, the archive. cancel
 * shuts the pool down and posts a failed event for each task that never started.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Class should be used to decompress mibs to a folder.
 */
public class MIBDecompressor {
    public static final String LOG_TAG = MIBDecompressor.class.getSimpleName();

    public volatile ThreadPoolExecutor mThreadPoolExecutor;
    public final Context mContext;
    /**
     * Set by the pool's beforeExecute and cleared by afterExecute, so it is null between tasks;
     * extractMibToFolder reads it to refuse a second request for the archive being extracted.
     */
    public Runnable mCurrentTask;
    public Notification mNotification;
    /**
     * createEvent instantiates this class reflectively, so any subclass set here needs an
     * accessible no-argument constructor.
     */
    public Class<? extends DecompressEvent> mEventClass = DecompressEvent.class;

    /**
     * Read by every task after extraction; it only becomes true through
     * enableBackgroundNotification once a notification is set.
     */
    public boolean mDoBackgroundNotify = false;
    /**
     * Static and shared by all instances; each posted notification takes the current value as its
     * id and increments it, so a new notification does not replace an earlier one.
     */
    public static int mNotificationCounter = 0;

    public MIBDecompressor(Context context) {
        // Holding the application context rather than the given one keeps a short-lived context,
        // such as an activity, from being retained by queued tasks.
        mContext = context.getApplicationContext();
        // With an unbounded LinkedBlockingQueue the executor only adds threads beyond the core
        // size when the queue is full, which never happens, so tasks run one at a time in
        // submission order.
        mThreadPoolExecutor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);

                // Runs on the worker thread just before the task starts, which is what makes the
                // running archive visible to the duplicate check.
                mCurrentTask = r;
            }

            @Override
            public void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);

                mCurrentTask = null;
            }
        };
        // Lets the single worker thread end after 5 idle seconds instead of living for the whole
        // process.
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Method to cancel all tasks and put 'canceled events' to EventBus for every task that had not started yet
     */
    public void cancel() {
        if (!mThreadPoolExecutor.isShutdown()) {
            // shutdownNow interrupts the running task, which stops at its next entry boundary and
            // posts its own done event, and returns the tasks still queued. Afterwards the
            // executor rejects new work, so later extractMibToFolder calls throw
            // RejectedExecutionException under the default policy.
            List<Runnable> runnables = mThreadPoolExecutor.shutdownNow();

            EventBus eventBus = EventBus.getDefault();
            for (Runnable runnable : runnables) {
                DecompressTask task = (DecompressTask) runnable;
                // These failed events are posted even for tasks created with postEvents false.
                DecompressEvent event = createEvent();
                event.result = false;
                event.mMIBPath = task.mibPath;
                event.mSourceType = checkSourceType(event.mMIBPath);
                eventBus.post(event);
            }
        }
    }

    /**
     * Returns a fresh event of mEventClass, or null when reflection cannot create one.
     */
    public DecompressEvent createEvent() {
        try {
            return mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void disableBackgroundNotification() {
        this.mDoBackgroundNotify = false;
    }

    public void enableBackgroundNotification() {
        // Has no effect until setNotification has supplied a notification, so the two calls must
        // happen in that order.
        if (mNotification != null)
            this.mDoBackgroundNotify = true;
    }

    /**
     * Defaults to deleting the archive after a successful extraction and to posting events.
     */
    public boolean extractMibToFolder(String mibPath, String decompressPath) {
        return extractMibToFolder(mibPath, decompressPath, true);
    }

    /**
     * Method check if anything is decompressing.
     *
     * @return true if yes
     */
    public boolean isDecompressing() {
        // True while a task runs or is waiting in the queue.
        return mThreadPoolExecutor.getActiveCount() > 0 || !mThreadPoolExecutor.getQueue().isEmpty();
    }

    public boolean isShutdown() {
        return mThreadPoolExecutor.isShutdown();
    }

    /**
     * Sets the event class which will be posted to EventBus for decompress events
     */
    public void setEventClass(Class<? extends DecompressEvent> eventClass) {
        this.mEventClass = eventClass;
    }

    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }

    public boolean extractMibToFolder(String mibPath, String decompressPath, boolean deleteMibFile) {
        return extractMibToFolder(mibPath, decompressPath, deleteMibFile, true);
    }

    /**
     * Returns true when a task was queued and false for a null path or a duplicate request.
     */
    public boolean extractMibToFolder(String mibPath, String decompressPath, boolean deleteMibFile, boolean postEvents) {
        if (mibPath == null)
            return false;

        String finalDecompressPath = decompressPath;
        // Without a target, the folder is the path cut at the last '-' when the file name has one,
        // otherwise the path minus its last four characters. For example "/data/issues/abc-v2.mib"
        // gives "/data/issues/abc", and "/data/issues/abc.zip" gives "/data/issues/abc".
        if (decompressPath == null) {
            if ((mibPath.substring(mibPath.lastIndexOf(File.separator) + 1)).contains("-")) {
                finalDecompressPath = mibPath.substring(0, mibPath.lastIndexOf("-"));
            } else {
                finalDecompressPath = mibPath.substring(0, mibPath.length() - 4);
            }
        }

        // already running
        if (mCurrentTask != null && DecompressTask.class.isInstance(mCurrentTask)
                && ((DecompressTask) mCurrentTask).mibPath.equals(mibPath)) {
            return false;
        }

        // already in queue?
        BlockingQueue<Runnable> queue = mThreadPoolExecutor.getQueue();
        // Duplicates are matched by archive path only, so the same archive requested for a
        // different folder is still refused while it is queued.
        if (!queue.isEmpty()) {
            for(Runnable runnable : queue) {
                // Only DecompressTask instances are ever submitted here, which the cast relies on.
                if (((DecompressTask)runnable).mibPath.equals(mibPath))
                    return false;
            }
        }

        mThreadPoolExecutor.execute(new DecompressTask(mContext, mibPath, finalDecompressPath, deleteMibFile, postEvents));
        return true;
    }

    private String checkSourceType(String mibPath) {
        return FilenameUtils.getExtension(mibPath);
    }


    /**
     * Non-static inner class: each task uses the outer instance's createEvent, notification
     * settings and shared counter.
     */
    public class DecompressTask implements Runnable {
        public String mibPath;
        public String decompressPath;
        public boolean deleteMibFile;
        public boolean postEvents;

        /**
         * Weakly held, so the context may already be gone when the notification is due, in which
         * case no notification is posted.
         */
        public final WeakReference<Context> contextRef;

        public DecompressTask(Context context, String mibPath, String decompressPath, boolean deleteMibFile, boolean postEvents) {
            this.contextRef = new WeakReference<Context>(context);
            this.mibPath = mibPath;
            this.decompressPath = decompressPath;
            this.deleteMibFile = deleteMibFile;
            this.postEvents = postEvents;
        }

        /**
         * Compares canonical paths so an entry such as "../x" cannot be written outside the
         * destination. With destination "/d", an entry that resolves to "/etc/x" is rejected, and
         * appending the separator keeps "/d2/x" from passing as a child of "/d". The IOException
         * aborts the whole run.
         */
        private File resolveEntryFile(String destination, ZipEntry entry) throws IOException {
            File outFile = new File(destination, entry.getName());
            String destPath = new File(destination).getCanonicalPath();
            String outPath = outFile.getCanonicalPath();
            if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                throw new IOException("Entry is outside of the target folder: " + entry.getName());
            }
            return outFile;
        }

        public final void extractEntry(ZipFile mibFile, ZipEntry entry, String destination) throws IOException {
            if (entry.isDirectory()) {
                FileUtils.forceMkdir(resolveEntryFile(destination, entry));
            } else {
                File outFile = resolveEntryFile(destination, entry);
                // Parents are created for every file because an archive may list a file before, or
                // without, its directory entry.
                FileUtils.forceMkdir(outFile.getParentFile());
                LogUtils.v(LOG_TAG, "Extracting: " + entry);

                BufferedInputStream in = new BufferedInputStream(mibFile.getInputStream(entry));
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
                try {
                    IOUtils.copy(in, out);

                } finally {
                    // On API 19 and later errors while closing are swallowed; below that a close
                    // failure propagates and fails the task.
                    if(Build.VERSION.SDK_INT >= 19) {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    } else {
                        in.close();
                        out.close();
                    }
                }
            }
        }

        @Override
        public void run() {
            ZipFile mibFile = null;
            boolean finishedSuccessfully = false;

            try {
                // Removes any earlier extraction first, so stale files cannot satisfy the
                // marker-file check below.
                FileUtils.deleteQuietly(new File(decompressPath));

                mibFile = new ZipFile(mibPath);

                // Entries are collected into a list so their count is known for the start and
                // progress events.
                List<? extends ZipEntry> entries = Collections.list(mibFile.entries());

                if (postEvents) {
                    DecompressEvent event = createEvent();
                    event.isStarted = true;
                    event.mNumOfEntries = entries.size();
                    event.mMIBPath = mibPath;
                    event.mDecompressPath = decompressPath;
                    event.mSourceType = checkSourceType(mibPath);
                    EventBus.getDefault().post(event);
                }

                int createdFilesCount = 0;
                for (ZipEntry entry : entries) {
                    // The interrupt set by cancel's shutdownNow is only noticed here, between
                    // entries; the thrown exception is caught below and ends the task as a
                    // failure.
                    if (Thread.currentThread().isInterrupted()) {
                        FileUtils.deleteQuietly(new File(decompressPath));
                        throw new IllegalThreadStateException("Thread was interrupted");
                    }

                    extractEntry(mibFile, entry, decompressPath);
                    if (postEvents) {
                        DecompressEvent event = createEvent();
                        event.mNumOfEntries = entries.size();
                        event.mMIBPath = mibPath;
                        event.mDecompressPath = decompressPath;
                        // Progress runs from 1 to the entry count, so it equals mNumOfEntries
                        // after the last entry.
                        event.mProgress = ++createdFilesCount;
                        event.mSourceType = checkSourceType(mibPath);
                        EventBus.getDefault().post(event);
                    }
                }

                // The search text of PDF verticals is extracted once the whole archive is out
                // (each run writes new text files, so it must not run per entry).
                UnzipPdfData.UnzipPdfData(contextRef.get(), decompressPath);

                finishedSuccessfully = true;
            } catch (Exception e) {
                // Every exception, including interruption and rejected entry paths, is only
                // logged, and finishedSuccessfully stays false.
                LogUtils.e(LOG_TAG, "Error while extracting file " + mibFile, e);
            } finally {
                if (mibFile != null) {
                    if(Build.VERSION.SDK_INT >= 19) {
                        IOUtils.closeQuietly(mibFile);
                    } else {
                        try {
                            mibFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // check if done file exists
            File done = null;

            // A successful run must also contain a marker file chosen by extension: issue.xml for
            // "mib", index.html for "zip" and grid.json for "grid". Any other extension counts as
            // successful without a check.
            if(finishedSuccessfully && checkSourceType(mibPath).equals("mib")) {
                done = new File(decompressPath + File.separator + "issue.xml");
                finishedSuccessfully = done.exists();
            } else if (finishedSuccessfully && checkSourceType(mibPath).equals("zip")) {
                done = new File(decompressPath + File.separator + "index.html");
                finishedSuccessfully = done.exists();
            } else if (finishedSuccessfully && checkSourceType(mibPath).equals("grid")) {
                done = new File(decompressPath + File.separator + "grid.json");
                finishedSuccessfully = done.exists();
            }
            // delete directory if not finished
            if (finishedSuccessfully == false) {
                // On failure only the partial output is removed; the archive is kept.
                FileUtils.deleteQuietly(new File(decompressPath));
            } else if (deleteMibFile) {
                File mib = new File(mibPath);
                if (mib.delete() == false) {
                    LogUtils.e(LOG_TAG, "unable to delete mib file: " + mib.toString());
                }
            }

            // send notification
            if (mDoBackgroundNotify && finishedSuccessfully) {
                Context context = contextRef.get();
                if (context != null) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id comes from the shared static counter, which is
                    // incremented after each use.
                    notificationManager.notify(mNotificationCounter++, mNotification);
                }
            }

            // When postEvents is set, the done event is posted after success and after failure
            // alike, with result carrying the outcome.
            if (postEvents) {
                DecompressEvent event = createEvent();
                event.mMIBPath = mibPath;
                event.mDecompressPath = decompressPath;
                event.result = finishedSuccessfully;
                event.isDone = true;
                event.mSourceType = checkSourceType(mibPath);
                EventBus.getDefault().post(event);
            }
        }
    }

}
