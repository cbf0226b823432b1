/*
 * Zips every file under a source directory into one destination archive on an AsyncTask and
 * reports progress over the default EventBus. compressFolderToMIB adds a trailing separator to the
 * source path, and compress deletes any old destination before starting a CompressTask. The task
 * counts files, posts a start event, then writes each file as a zip entry named relative to the
 * source and posts a progress event per child. onPostExecute may show the set notification and
 * posts a done event with the result, while onCancelled deletes a partial archive. The task reads
 * paths, notification and event class from the outer fields when it finishes.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MIBCompressor {

    public static final String LOG_TAG = MIBCompressor.class.getSimpleName();
    /**
     * Bytes copied per read; for example, a 2500-byte file takes reads of 1024, 1024 and 452.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Static, so it is shared by all compressors in the process; each notified task takes the next
     * id, so a new notification does not replace an earlier one.
     */
    public static int mNotificationCounter = 0;

    /**
     * After compressFolderToMIB this ends with a separator, and the entry naming in doInBackground
     * relies on that.
     */
    public String mSourcePath;
    public String mDestinationFile;

    public boolean mDoBackgroundNotify = false;
    public Notification mNotification;
    public Context mContext;

    /**
     * The most recently started task, replaced on each compress; cancel and isCompressing act on
     * it.
     */
    public CompressTask mTask;

    /**
     * A new instance of this class is made for each event through createEvent, so it needs an
     * accessible no-argument constructor.
     */
    public Class<? extends CompressEvent> mEventClass = CompressEvent.class;

    public MIBCompressor(final Context context) {
        // Keeps the application context, so an Activity passed in is not held by the compressor.
        mContext = context.getApplicationContext();
    }

    private void compress() {
        LogUtils.d(LOG_TAG, "Compressing " + mSourcePath + " to " + mDestinationFile);

        File destFile = new File(mDestinationFile);
        if (destFile.exists()) {
            // Any existing destination is removed before the task opens a new output stream at
            // that path.
            MIBUtils.deleteDir(destFile);
        }

        mTask = new CompressTask(mContext);
        // Source and destination arrive in doInBackground as params[0] and params[1].
        mTask.execute(mSourcePath, mDestinationFile);
    }

    /** Cancel the current compress task */
    public void cancel() {
        if (null != mTask) {
            // Besides this request, doInBackground checks isCancelled before each child, and
            // onCancelled then deletes the partial archive.
            mTask.cancel(true);
        }
    }

    /** Compress the specified extract directory to a MIB file */
    public void compressFolderToMIB(final String sourcePath, final String destMIB) {
        // A call while a task runs is ignored, so the running task keeps its paths for its done
        // event and cancel.
        if (isCompressing()) {
            return;
        }
        mSourcePath = sourcePath;
        // Without the trailing separator, entry names would start with one; for example,
        // "/sdcard/x" becomes "/sdcard/x/". A null path stays null.
        if (mSourcePath != null && !mSourcePath.endsWith(File.separator)) {
            mSourcePath += File.separator;
        }

        mDestinationFile = destMIB;
        compress();
    }

    /**
     * Returns null if reflection cannot create the configured event class.
     */
    public CompressEvent createEvent() {
        try {
            return mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /** Disable background notification */
    public void disableBackgroundNotification() {
        mDoBackgroundNotify = false;
    }

    /** Enable background notification (a notification should be set using setNotification) */
    public void enableBackgroundNotification() {
        // Has no effect unless setNotification was called first.
        if (mNotification != null) {
            mDoBackgroundNotify = true;
        }
    }

    public String getDestinationFile() {
        return mDestinationFile;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    /**
     * True only while the task status is RUNNING; a pending or finished task counts as not
     * compressing.
     */
    public boolean isCompressing() {
        if (null == mTask) {
            return false;
        }

        return mTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public void setDestinationFile(final String file) {
        mDestinationFile = file;
    }

    public void setEventClass(final Class<? extends CompressEvent> eventClass) {
        mEventClass = eventClass;
    }

    public void setNotification(final Notification notification) {
        mNotification = notification;
    }

    public void setSourcePath(final String sourcePath) {
        mSourcePath = sourcePath;
    }

    public class CompressTask extends AsyncTask<String, Integer, Boolean> {

        public final WeakReference<Context> contextRef;

        public CompressTask(final Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean error = false;

            String source = params[0];
            String dest = params[1];

            File sourceDirFile = new File(source);

            // Stack for the writing pass, kept apart from the counting stack because each pass
            // empties its own.
            LinkedList<File> directories = new LinkedList<File>();
            directories.push(sourceDirFile);

            FileOutputStream os;

            try {
                // Opened before counting, so a destination that cannot be opened returns false
                // before any event is posted.
                os = new FileOutputStream(dest);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // Count files
            int numOfEntries = 0;

            // Counting pass: a depth-first walk using the LinkedList as a stack, counting only
            // non-directories. For example, a root holding one file and a subdirectory with two
            // files gives 3. Directories whose listFiles returns null are skipped.
            LinkedList<File> files = new LinkedList<File>();
            files.push(sourceDirFile);

            while (!files.isEmpty()) {
                File parent = files.pop();
                File[] listFiles = parent.listFiles();
                if (listFiles == null) {
                    continue;
                }

                for (File child : listFiles) {
                    if (child.isDirectory()) {
                        files.push(child);
                    } else {
                        numOfEntries++;
                    }
                }
            }

            CompressEvent compressEvent = createEvent();
            // The start event carries the file total before any data is written.
            compressEvent.isStarted = true;
            compressEvent.mNumOfEntries = numOfEntries;
            compressEvent.mSourceDir = source;
            EventBus.getDefault().post(compressEvent);

            ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(os));
            try {
                // Create the ZIP file
                String childAbsPath;
                byte[] data = new byte[BUFFER_SIZE];
                int read;
                int totalRead = 0;

                int progress = 0;

                // One event object is reused for every progress post, and its mProcessedBytes adds
                // up across files.
                compressEvent = createEvent();
                compressEvent.mNumOfEntries = numOfEntries;
                compressEvent.mSourceDir = source;

                while (!directories.isEmpty()) {
                    File parent = directories.pop();
                    File[] listFiles = parent.listFiles();
                    if (listFiles == null) {
                        continue;
                    }

                    for (File child : listFiles) {
                        if (isCancelled()) {
                            return false;
                        }

                        // For example, source "/sdcard/x/" has length 10, so child path
                        // "/sdcard/x/a/b.png" becomes entry "a/b.png".
                        childAbsPath = child.getPath().substring(source.length());
                        if (child.isDirectory()) {
                            directories.push(child);
                        } else {
                            LogUtils.v(LOG_TAG, "adding child: " + childAbsPath);
                            ZipEntry entry = new ZipEntry(childAbsPath);
                            outputStream.putNextEntry(entry);

                            // Reset for each file so each file's size is added to mProcessedBytes
                            // once.
                            totalRead = 0;

                            BufferedInputStream inIS = new BufferedInputStream(new FileInputStream(child));

                            try {
                                while ((read = inIS.read(data)) != -1) {
                                    outputStream.write(data, 0, read);
                                    totalRead += read;
                                }
                            } finally {
                                // Closed in finally, so an IOException during the copy still
                                // releases the input file before the outer catch sets error.
                                inIS.close();
                            }

                            compressEvent.mProcessedBytes += totalRead;
                            outputStream.closeEntry();
                        }

                        // Progress is reported for every child, directories included
                        compressEvent.mProgress = progress++;
                        // For example, a root holding one file and directory d with two files has
                        // four children, which post mProgress 0 to 3 while mNumOfEntries is 3.
                        EventBus.getDefault().post(compressEvent);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            try {
                // Closing finishes the archive, and a failure here also makes the result false.
                outputStream.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return !error;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // aBoolean is the doInBackground result; the file at mDestinationFile is deleted only
            // when that result is false, as after the isCancelled check.
            if (!aBoolean) {
                // Delete the destination zip file
                File zipFile = new File(mDestinationFile);
                if (zipFile.exists() && zipFile.isFile()) {
                    zipFile.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Show a notification (if background notifications are enabled for this task)
            if (mDoBackgroundNotify && result) {
                // The context is held weakly, so the notification is skipped if it has been
                // collected.
                Context context = contextRef.get();
                if (context != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The id comes from the shared static counter, which is then advanced.
                    notificationManager.notify(mNotificationCounter++, mNotification);
                }
            }

            CompressEvent compressEvent = createEvent();
            compressEvent.mSourceDir = mSourcePath;
            compressEvent.mMIBPath = mDestinationFile;
            compressEvent.isDone = true;
            compressEvent.result = result;
            // Here mProcessedBytes is the archive's size on disk, not the sum of input bytes;
            // File.length gives 0 if the file does not exist.
            compressEvent.mProcessedBytes = new File(mDestinationFile).length();
            EventBus.getDefault().post(compressEvent);
        }
    }
}
