/*
 * Downloads one issue in the background and extracts it into downloadDir, reporting progress,
 * completion and numbered failure codes to the owning MIBDownloadService. downloadIssue picks one
 * of three routes. The progressive route fetches metadata and then each vertical through the
 * service, counting finished listeners on a semaphore. The second route enqueues the file with
 * Android's DownloadManager, polls it every half second and extracts it by issue type in place.
 * The third queues the file on the manager from DownloadManagerOkHttpSingleTon, whose
 * IssueDownloadCallback hands the finished file to ExtractTask. Cancellation comes through
 * cancelWithReason, whose reason each isCancelled check reports, or through a
 * CancelDownloadMibEvent keyed by the URL with any session token query cut off; saveState and the
 * JSON constructor carry URL, user agent, directory, progress and priority across restarts.
 */
package app.download.task;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadCallback;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadRequest;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Priority;
import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.services.download.IssueDirectory;
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadManagerTask;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs downloadIssue on the AsyncTask background thread; only the DownloadManagerOkHttpSingleTon
 * route leaves work pending after doInBackground returns, so removal and event bus unregistration
 * are split between onPostExecute and ExtractTask.
 */
public class IssueDownloadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Carries the library download id and the downloaded file's path from
     * IssueDownloadCallback.onSuccess into ExtractTask.
     */
    public class DownloadedFile {
        public int downloadId;
        public String filePath;

        public DownloadedFile(int downloadId, String filePath) {
            this.downloadId = downloadId;
            this.filePath = filePath;
        }
    }

    /**
     * Returned by ExtractTask on success so onPostExecute can release that download id and delete
     * the temporary file; null stands for failure.
     */
    public class ExtractionResult {
        public int downloadId;
        public String filePath;

        public ExtractionResult(int downloadId, String filePath) {
            this.downloadId = downloadId;
            this.filePath = filePath;
        }
    }

    /**
     * Extracts a file finished by the library download manager off the main thread, with the same
     * per-type handling as the DownloadManager route but cancelling the id in the library manager
     * instead of removing a system download.
     */
    public class ExtractTask extends AsyncTask<DownloadedFile, Void, ExtractionResult> {

        @Override
        public ExtractionResult doInBackground(DownloadedFile... params) {
            int downloadId = params[0].downloadId;
            String filePath = params[0].filePath;
            File downloadedFile = new File(filePath);
            // A missing file is reported as failure 1 before any extraction is attempted.
            if (!downloadedFile.exists()) {
                downloadManager.cancel(downloadId);
                service.onIssueDownloadFailed(issueUrl, 1);
                return null;
            }
            // The type picks the handling: pdf and video are copied to downloadDir/data, grid is
            // unpacked, and any other type is unpacked and then gets vertical markers.
            if (issueType.equals("pdf")) {    // for pdf
                try {
                            /* copy to data */
                    service.onIssueExactionStarted(issueUrl);
                    String downloadDest = downloadDir + "/data";
                    FileUtils.copyFile(downloadedFile, new File(downloadDest));
                    // The PDF contents are unpacked into downloadDir only on API 21 or newer;
                    // older devices keep just the copied data file.
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        PDFContentUnziper pdfContentUnziper = new PDFContentUnziper(downloadDest, service.getApplicationContext());
                        pdfContentUnziper.unZipPDF(downloadDir);
                    }
                } catch (IOException e) {
                    LogUtils.w(TAG, "Issue extraction failed", e);

                    downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(downloadDir));
                    service.onIssueDownloadFailed(issueUrl, 5);
                    return null;
                }
            } else if (issueType.equals("video")) {    // for video
                String downloadDest = downloadDir + "/data";
                service.onIssueExactionStarted(issueUrl);
                            /* copy to data */
                try {
                    // An IOException here is reported as failure 5 and no result is returned.
                    FileUtils.copyFile(downloadedFile, new File(downloadDest));
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(downloadDir));
                    service.onIssueDownloadFailed(issueUrl, 5);
                    return null;
                }
            } else if (issueType.equals("grid")) {
                // An InterruptedException from the extractor counts as cancellation and reports
                // cancelReason, while archive or I/O errors report 5; either way downloadDir is
                // deleted so no half extracted issue remains.
                try {
                    service.onIssueExactionStarted(issueUrl);
                    ZipExtractor.extract(downloadedFile, downloadDir, service.getApplicationContext(), progressive, verticalsEnabled, archiveOnly, verticalLimit);
                } catch (InterruptedException e) {
                    LogUtils.w(TAG, "Issue extraction canceled", e);
                    downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(downloadDir));
                    service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, cancelReason);
                    return null;
                } catch (ArchiveException | IOException e) {
                    LogUtils.w(TAG, "Issue extraction failed", e);
                    downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(downloadDir));
                    service.onIssueDownloadFailed(issueUrl, 5);
                    return null;
                }
            } else {
                try {
                    service.onIssueExactionStarted(issueUrl);
                    ZipExtractor.extract(downloadedFile, downloadDir, service.getApplicationContext(), progressive, verticalsEnabled, archiveOnly, verticalLimit);
                    // Marks each entry under downloadDir/verticals that VerticalDirectoryFilter
                    // passes, once the extractor has written them.
                    MIBDownloadService.createVerticalDownloadMarkers(new File(downloadDir,
                            "verticals")
                            .listFiles(new VerticalDirectoryFilter(this)));
                } catch (InterruptedException e) {
                    LogUtils.w(TAG, "Issue extraction canceled", e);
                    downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(downloadDir));
                    service.onIssueDownloadFailed(issueUrl, cancelReason);
                    return null;
                } catch (ArchiveException | IOException e) {
                    LogUtils.w(TAG, "Issue extraction failed", e);
                    downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(downloadDir));
                    service.onIssueDownloadFailed(issueUrl, 5);
                    return null;
                }
            }
            // Reaching here means the issue is in place; the temporary download file is still on
            // disk and is deleted in onPostExecute.
            return new ExtractionResult(downloadId, filePath);
        }

        @Override
        public void onPostExecute(ExtractionResult result) {
            super.onPostExecute(result);
            // Runs on the main thread for both outcomes, so the issue is removed from the service
            // and the task unregistered from the event bus before the null check.
            service.removeIssueDownload(issueUrl);
            EventBus.getDefault().unregister(IssueDownloadTask.this);
            // failures were already reported from doInBackground
            if (result == null) {
                return;
            }
            // On success the id is released from the library manager, completion is reported, and
            // the temporary file in the downloads directory is deleted.
            downloadManager.cancel(result.downloadId);
            service.onIssueDownloaded(issueUrl);
            FileUtils.deleteQuietly(new File(result.filePath));
            // Sets the singleton's archive button flag to 1 after every successful extraction.
            CancelDownloadSingleton.getInstance().setShowArchiveButton(1);
            // Drops the cancel map entry added when the download was queued, using the same key:
            // for a URL containing session_token the part before '?', so 'a/b.mib?session_token=x'
            // is looked up as 'a/b.mib'; only the first match is removed.
            if (issueUrl.indexOf("session_token") != -1) {
                String str = issueUrl.substring(0, issueUrl.indexOf("?"));
                for (Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Integer> item = it.next();
                    if (item.getKey().equals(str)) {
                        it.remove();
                        break;
                    }
                }
            }else {
                for (Iterator<Map.Entry<String, Integer>> it2 = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator(); it2.hasNext(); ) {
                    Map.Entry<String, Integer> item2 = it2.next();
                    if (item2.getKey().equals(issueUrl)) {
                        it2.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tracks one service download, metadata or a vertical, adds its byte deltas to the task's
     * shared bytesDownloaded counter, and releases completionSemaphore once when that download
     * finally succeeds or fails, which is what downloadIssue waits on.
     */
    public class IssueDownloadListener implements MIBDownloadService.DownloadListener {

        public final Semaphore completionSemaphore;
        public final int taskKind;
        public final String assetLink;
        /**
         * Number of retries already started for error code 2; capped at 5 in onFailed.
         */
        public int retryCount;
        /**
         * Bytes of this download already added to bytesDownloaded, so each progress callback adds
         * only the difference.
         */
        public long bytesSoFar = 0;
        /**
         * Stays -1 until the first progress callback reports this file's total.
         */
        public long totalBytes = -1;

        /**
         * Vertical download for assetLink; taskKind 1 selects downloadVertical on retry.
         */
        public IssueDownloadListener(Semaphore completionSemaphore, String assetLink) {
            this.completionSemaphore = completionSemaphore;
            taskKind = 1;
            this.assetLink = assetLink;
        }

        /**
         * Used with taskKind 0 for the metadata download, which has no asset link.
         */
        public IssueDownloadListener(Semaphore completionSemaphore, int taskKind) {

            this.completionSemaphore = completionSemaphore;
            this.taskKind = taskKind;
            assetLink = null;
        }

        @Override
        public void onComplete(String localPath) {
            // A cancelled task neither counts the remaining bytes nor releases the semaphore.
            if (IssueDownloadTask.this.isCancelled())
                return;

            // Tops up the counter when the last progress callback fell short: with totalBytes 1000
            // and bytesSoFar 800, 200 is added so the overall figure includes the file's full
            // size.
            if (totalBytes != -1 && bytesSoFar != totalBytes) {
                bytesDownloaded += totalBytes - bytesSoFar;
                service.onIssueProgress(issueUrl, bytesDownloaded, totalSize);
            }
            completionSemaphore.release();
        }

        @Override
        public void onFailed(String fileLink, int errorCode) {
            // Takes this download's counted bytes back out before deciding whether to retry.
            bytesDownloaded -= bytesSoFar;
            // Error code 2 is retried up to five times by starting the same kind of download again
            // with this listener, replacing metadataTask or the verticalTasks entry; no permit is
            // released, so downloadIssue keeps waiting for the retried download.
            if (errorCode == 2 && retryCount < 5) {
                ++retryCount;
                if (taskKind == 0) {
                    metadataTask = service.downloadMetadata(issueUrl, userAgent, downloadDir, this, priority, progressive, verticalsEnabled, archiveOnly, verticalLimit);
                } else if (taskKind == 1) {
                    verticalTasks.put(assetLink, service.downloadVertical(issueUrl, userAgent, downloadDir, assetLink, this, priority, progressive, verticalsEnabled, archiveOnly, verticalLimit));
                }
                return;
            }
            // Any other error, or a sixth error 2, is stored on the task for downloadIssue to
            // report after the semaphore wait, and the permit is released.
            IssueDownloadTask.this.errorCode = errorCode;
            completionSemaphore.release();
        }

        @Override
        public void onProgress(String localPath, long bytesCopied, long totalSize) {
            // Repeated values and callbacks after cancellation are ignored.
            if (bytesCopied == bytesSoFar || IssueDownloadTask.this.isCancelled())
                return;
            // A smaller count than before means the download started over: with bytesSoFar 300 and
            // bytesCopied 100, 300 is subtracted and 100 added below, so the counter holds only
            // the new attempt.
            if (bytesCopied < bytesSoFar) {
                bytesDownloaded -= bytesSoFar;
                bytesSoFar = 0;
            }
            // Adds the delta, e.g. 300 to 500 adds 200; the parameter totalSize is this file's
            // size, while the progress report uses the task's overall total via
            // IssueDownloadTask.this.
            bytesDownloaded += bytesCopied - bytesSoFar;
            service.onIssueProgress(issueUrl, bytesDownloaded, IssueDownloadTask.this.totalSize);
            bytesSoFar = bytesCopied;
            totalBytes = totalSize;
        }
    }

    /**
     * Receives events from the library download manager for the single whole-issue download queued
     * on the DownloadManagerOkHttpSingleTon route.
     */
    public class IssueDownloadCallback extends DownloadCallback{
        @Override public void onStart(int downloadId, long totalBytes) {}
        @Override
        public void onRetry(int downloadId) {
            LogUtils.d(TAG, "retry downloadId: " + downloadId);
        }

        @Override
        @SuppressLint(value = "onProgress")
        public void onProgress(int downloadId, long progress, long total) {
            // Reports the library's raw byte counts directly; bytesDownloaded and totalSize are
            // not updated on this route.
            service.onIssueProgress(issueUrl, progress, total);
        }

        @Override public void onSuccess(int downloadId, String filePath) {  // files download Complete

            DownloadedFile downloadedFile = new DownloadedFile(downloadId, filePath);
            // Hands the finished file to a new ExtractTask, which performs extraction and the
            // final cleanup in its onPostExecute.
            new ExtractTask().execute(downloadedFile);

        }
        @Override public void onFailure(int downloadId, int statusCode, String errMsg) {
            // A failed library download is cancelled, its status code reported as the failure
            // reason, and the task removed and unregistered here because no ExtractTask runs.
            downloadManager.cancel(downloadId);
            service.onIssueDownloadFailed(issueUrl, statusCode);
            service.removeIssueDownload(issueUrl);
            EventBus.getDefault().unregister(IssueDownloadTask.this);
        }
    }

    private static final String TAG = "IssueDownloadTask";
    public final MIBDownloadService service;
    public final String issueUrl;
    public final String userAgent; //will be added to requests
    public String downloadDir;
    /**
     * Bytes counted so far across every file of the issue; -1 from the first constructor until
     * downloadIssue sets it, and restored by the JSON constructor.
     */
    public long bytesDownloaded;
    public long totalSize;
    /**
     * Set by a listener's final failure; a non-zero value after a semaphore wait aborts the
     * progressive route with that code.
     */
    public int errorCode;
    /**
     * Service handle of the running metadata download, nulled once metadata is done so
     * updatePriority stops touching it.
     */
    public DownloadFutureTask metadataTask;
    /**
     * Volatile; read when downloadIssue and the listeners' retries start downloads, and changed
     * through updatePriority.
     */
    public volatile int priority;
    /**
     * Vertical downloads keyed by asset link; a retry replaces the entry for its link.
     */
    public HashMap<String, DownloadFutureTask> verticalTasks;
    /**
     * Reason reported whenever a cancellation is detected; 4 unless cancelWithReason supplied
     * another.
     */
    public volatile int cancelReason;
    /**
     * Selects extraction and file extension: pdf, video and grid by name, anything else handled as
     * a zipped issue.
     */
    public String issueType;
    public boolean progressive;
    public boolean verticalsEnabled;
    public boolean archiveOnly;
    public int verticalLimit;

    /**
     * Registers the new task on the default event bus so onEventMainThread receives cancel events;
     * bytesDownloaded and totalSize start at -1, meaning unknown.
     */
    public IssueDownloadTask(MIBDownloadService service, String issueUrl, String userAgent, String downloadDir,
                             int priority, String issueType, boolean progressive, boolean verticalsEnabled, boolean archiveOnly, int verticalLimit, boolean needsPinchInThisBook) {
        this.issueType = "mib";
        this.progressive = false;
        this.service = service;
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDir = downloadDir;
        this.bytesDownloaded = -1;
        this.totalSize = -1;
        this.errorCode = 0;
        this.priority = priority;
        this.verticalTasks = new HashMap<String, DownloadFutureTask>();
        this.cancelReason = 4;
        this.issueType = issueType;
        this.progressive = progressive;
        this.verticalsEnabled = verticalsEnabled;
        this.archiveOnly = archiveOnly;
        this.verticalLimit = verticalLimit;
        EventBus.getDefault().register(this);
    }



    /**
     * Rebuilds a task from saveState's JSON, restoring progress so the progressive route keeps
     * counting and checks only the remaining space; type and flags keep the defaults set here
     * (mib, progressive off), since saveState does not store them, and a missing key makes the
     * getters throw JSONException.
     */
    public IssueDownloadTask(MIBDownloadService service, JSONObject json) throws JSONException {
        this.issueType = "mib";
        this.progressive = false;
        this.service = service;
        this.issueUrl = json.getString("issue_url");
        this.userAgent = json.getString("user_agent");
        this.downloadDir = json.getString("download_dir");
        JSONObject progress = json.getJSONObject("progress");
        this.bytesDownloaded = progress.getLong("progress");
        this.totalSize = progress.getLong("total");
        this.errorCode = 0;
        this.priority = json.getInt("priority");
        this.verticalTasks = new HashMap<String, DownloadFutureTask>();
        this.cancelReason = 4;
    }

    /**
     * Stores the reason before cancelling so that every isCancelled check in downloadIssue, and
     * the extractor's interruption handling, report it.
     */
    public final boolean cancelWithReason(boolean mayInterruptIfRunning, int reason) {
        cancelReason = reason;
        return cancel(mayInterruptIfRunning);
    }

    /**
     * Null except on the DownloadManagerOkHttpSingleTon route, where downloadIssue sets it;
     * onPostExecute uses that to tell the routes apart.
     */
    public com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager downloadManager;
    /**
     * Library id found for this issue by the last cancel event; keeps its old value, initially 0,
     * when no map entry matched.
     */
    public int cancelDownloadId;

    /**
     * Blocks the calling thread until the issue is downloaded and extracted on the first two
     * routes; on the library route it only queues the download and returns at once. Every failure
     * is reported to the service with a code before returning null.
     */
    public Void downloadIssue() {
        // Starts with no permits; each listener releases one, so acquire(n) waits for n downloads
        // to end.
        final Semaphore completionSemaphore = new Semaphore(0);
        if (isCancelled()) {
            service.onIssueDownloadFailed(issueUrl, cancelReason);
            return null;
        }
        // Announces the start with an unknown total of -1.
        service.onIssueProgress(issueUrl, 0, -1);
        if (service.isProgressiveDownloadAllowed() && service.isIssueProgressive(issueUrl, userAgent)) {

            IssueDirectory issueDirectory = service.getIssueDirectory(issueUrl, userAgent);
            // Without the issue directory the sizes cannot be known, so the download fails with 3.
            if (issueDirectory == null) {
                LogUtils.e(TAG, "Directory is null");
                service.onIssueDownloadFailed(issueUrl, 3);
                return null;
            }

            // The total is issue.xml plus either the metadata zip or, when there is none, every
            // vertical XML and thumbnail, plus every vertical asset: e.g. 10 + 200 + 5000 bytes
            // for xml, zip and assets gives 5210.
            long size = 0;
            size += issueDirectory.mIssueXml.getSize();
            if (issueDirectory.mMetadataZip != null) {
                size += issueDirectory.mMetadataZip.getSize();
            } else {
                for (ExtendedZipEntry entry : issueDirectory.mVerticalXmls.values()) {
                    size += entry.getSize();
                }
                for (ExtendedZipEntry entry : issueDirectory.mThumbnails) {
                    size += entry.getSize();
                }
            }

            for (ArrayList<ExtendedZipEntry> assetList : issueDirectory.mVerticalAssets.values()) {
                for (ExtendedZipEntry entry : assetList) {
                    size += entry.getSize();
                }
            }
            if (totalSize != -1) {
                if (totalSize != size) {
                    service.onIssueDownloadFailed(issueUrl, 5);
                }
            } else {
                // First run: counting starts at 0 toward the computed size; a restored task keeps
                // its saved counter instead.
                bytesDownloaded = 0;
                totalSize = size;
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Only the remaining bytes must fit: a 5000 byte issue with 2000 already counted
            // checks for 3000 on external storage, failing with 11.
            if (!MIBDownloadService.isSpaceAvailable(path, totalSize - bytesDownloaded)) {
                service.onIssueDownloadFailed(issueUrl, 11);
                return null;
            }
            if (isCancelled()) {
                service.onIssueDownloadFailed(issueUrl, cancelReason);
                return null;
            }
            service.onIssueProgress(issueUrl, bytesDownloaded, totalSize);

            // Metadata already on disk for these flags is not fetched again.
            if (!MIBDownloadService.isMetadataDownloaded(downloadDir, progressive, verticalsEnabled, archiveOnly,verticalLimit)) {
                // task kind 0: metadata download
                metadataTask = service.downloadMetadata(issueUrl, userAgent, downloadDir, new IssueDownloadListener(completionSemaphore, 0), priority, progressive, verticalsEnabled, archiveOnly, verticalLimit);
                try {
                    // Waits for the metadata listener's single release, which comes on success or
                    // after its retries are used up.
                    completionSemaphore.acquire();
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "Issue download interrupted", e);
                    // An interrupt, as from cancel(true), stops the metadata download and reports
                    // cancelReason.
                    metadataTask.cancel(true);
                    service.onIssueDownloadFailed(issueUrl, cancelReason);
                    return null;
                }
                if (errorCode != 0) {
                    service.onIssueDownloadFailed(issueUrl, errorCode);
                    return null;
                }
                metadataTask = null;
            }

            if (isCancelled()) {
                service.onIssueDownloadFailed(issueUrl, cancelReason);
                return null;
            }

            // With progressive verticals enabled, not archive-only and a positive limit, the links
            // come from IssueXmlParser's shared list, which is cleared after success; otherwise
            // they are read from the issue.xml in downloadDir.
            if (progressive && verticalsEnabled && !archiveOnly && verticalLimit > 0) {
                for (int i = 0; i < IssueXmlParser.getVerticalLinks().size(); ++i) {
                    String assetPath = IssueXmlParser.getVerticalLinks().get(i);
                    // All verticals start at once with the same priority plus a descending number,
                    // 3, 2, 1 for three links, each with its own listener sharing the semaphore.
                    verticalTasks.put(assetPath, service.downloadVertical(issueUrl, userAgent, downloadDir, assetPath, new IssueDownloadListener(completionSemaphore, assetPath), priority,IssueXmlParser.getVerticalLinks().size() - i, progressive, verticalsEnabled, archiveOnly, verticalLimit));
                }
                try {
                    // Waits for one permit per link; with no links acquire(0) returns at once.
                    completionSemaphore.acquire(IssueXmlParser.getVerticalLinks().size());
                } catch (InterruptedException e) {
                    LogUtils.w(TAG, "Issue download interrupted", e);
                    // On interrupt every vertical download started so far is cancelled.
                    for (DownloadFutureTask task : verticalTasks.values()) {
                        task.cancel(true);
                    }
                    service.onIssueDownloadFailed(issueUrl, cancelReason);
                    return null;
                }
            } else {
                // Adds a separator only when needed, so 'dir' and 'dir/' both give
                // 'dir/issue.xml'.
                File issueXml = new File(downloadDir + (downloadDir.endsWith(File.separator) ? "" : File.separator) + "issue.xml");
                List<String> verticalLinks = MIBDownloadService.getVerticalLinks(issueXml, true);
                for (int i = 0; i < verticalLinks.size(); ++i) {
                    String assetPath = verticalLinks.get(i);
                    verticalTasks.put(assetPath, service.downloadVertical(issueUrl, userAgent, downloadDir, assetPath, new IssueDownloadListener(completionSemaphore, assetPath), priority, verticalLinks.size() - i, progressive, verticalsEnabled, archiveOnly, verticalLimit));
                }
                try {
                    completionSemaphore.acquire(verticalLinks.size());
                } catch (InterruptedException e) {
                    LogUtils.w(TAG, "Issue download interrupted", e);
                    for (DownloadFutureTask task : verticalTasks.values()) {
                        task.cancel(true);
                    }
                    service.onIssueDownloadFailed(issueUrl, cancelReason);
                    return null;
                }
            }
            // Any vertical's final failure aborts the issue with that code, checked only after all
            // verticals have ended.
            if (errorCode != 0) {
                service.onIssueDownloadFailed(issueUrl, errorCode);
                return null;
            }

            // Runs after all verticals are in place, before completion is reported.
            UnzipPdfData.UnzipPdfData(service.getApplicationContext(),downloadDir);

            service.onIssueDownloaded(issueUrl);

            if (progressive && verticalsEnabled && !archiveOnly && verticalLimit > 0) {
                IssueXmlParser.clearVerticalList();
            }

        } else {

            if (isCancelled()) {
                service.onIssueDownloadFailed(issueUrl, cancelReason);
                return null;
            }

            // Android's DownloadManager is used unless MIBUtils reports both Kindle and Lollipop;
            // that case uses the library manager below.
            if (!MIBUtils.isKindle() || !MIBUtils.isVersionLollipop()) {

                // Maps issue URL to system download id in a private preferences file, so a later
                // run for the same URL resumes that download instead of enqueueing a new one.
                SharedPreferences prefs = service.getSharedPreferences(
                        "IssueDownloadTask.downloadIds", 0);

                //getting download id from preferences
                long downloadId = prefs.getLong(issueUrl, -1);

                DownloadManager downloadManager = (DownloadManager) service
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadId == -1) {

                    // Session token URLs are also recorded in CancelDownloadManagerTask, and taken
                    // out again after a successful extraction below.
                    if (issueUrl.indexOf("session_token") != -1) {
                        CancelDownloadManagerTask.getInstance().addToArray(issueUrl);
                    }
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(issueUrl));
                    request.addRequestHeader("User-agent", userAgent);
                    // Hidden from notifications and the Downloads app; the file goes to the app's
                    // external Downloads directory under getDownloadFileName.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                    request.setVisibleInDownloadsUi(false);

                    request.setDestinationInExternalFilesDir(service, Environment.DIRECTORY_DOWNLOADS, getDownloadFileName());
                    downloadId = downloadManager.enqueue(request);

                    // Saved at once so a run that stops while polling leaves the id for the next
                    // run to pick up.
                    prefs.edit().putLong(issueUrl, downloadId).apply();
                }

                boolean downloading = true;
                boolean failed = false;
                String localPath = null;
                // RUNNING keeps the loop going until a query returns a row with an ending status.
                int downloadStatus = DownloadManager.STATUS_RUNNING;
                int failureReason = 0;
                long currentFileSize;


                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                // Each pass reads progress, status and reason of the one download, reports
                // progress while it is active, and exits on success, failure or cancellation.
                while (downloading) {

                    Cursor c = downloadManager.query(query);
                    // With no row the previous status, path and counts are kept and polling
                    // continues.
                    if (c.moveToFirst()) {
                        // Column names match DownloadManager's bytes_so_far, total_size, status,
                        // reason, local_filename and local_uri columns; these byte counts
                        // overwrite the task's progress fields directly.
                        currentFileSize = c.getLong(c.getColumnIndex("bytes_so_far"));

                        bytesDownloaded = currentFileSize;

                        totalSize = c.getLong(c.getColumnIndex("total_size"));

                        downloadStatus = c.getInt(c.getColumnIndex("status"));
                        failureReason = c.getInt(c.getColumnIndex("reason"));

                        // Below Android N the path is read from local_filename; from N on it is
                        // taken from the file URI in local_uri, as local_filename is restricted
                        // there.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            localPath = c.getString(c.getColumnIndex("local_filename"));
                        } else {
                            localPath = c.getString(c.getColumnIndex("local_uri"));
                            if (localPath != null) {
                                localPath = new File(Uri.parse(localPath).getPath()).getAbsolutePath();
                            }
                        }
                    }
                    c.close();

                    // Paused and pending count as still running; any status other than those and
                    // FAILED ends the loop as a success.
                    switch (downloadStatus) {
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            service.onIssueProgress(issueUrl, bytesDownloaded,
                                    totalSize);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                        default:
                            failed = false;
                            downloading = false;
                            break;
                        case DownloadManager.STATUS_FAILED:
                            failed = true;
                            downloading = false;
                            break;
                    }

                    // sleep
                    try {
                        // Polls twice a second. An interrupted sleep is turned into a cancellation
                        // that keeps the reason a cancel gave (4 by default), which the check below
                        // then acts on.
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        LogUtils.w(TAG, "Issue download interrupted: ", e1);
                        cancel(false);
                    }

                    // Check for manual cancellation
                    if (this.isCancelled()) {
                        // Reason 6 also forgets the saved id and removes the system download;
                        // other reasons leave both, so a later run resumes the same download.
                        if (cancelReason == 6) {
                            prefs.edit().remove(issueUrl).apply();
                            downloadManager.remove(downloadId);
                        }
                        service.onIssueDownloadFailed(issueUrl, cancelReason);
                        return null;
                    }
                }

                // The system download has ended (it is removed below either way), so its id is
                // forgotten and a later download of the same url enqueues a new one.
                prefs.edit().remove(issueUrl).apply();
                // A failed download is removed and its reason mapped to a service code, with
                // unlisted reasons giving 1; for example ERROR_INSUFFICIENT_SPACE becomes 11, the
                // same code the progressive route's space check uses.
                if (failed) {
                    downloadManager.remove(downloadId);

                    int errorCode = 1;
                    switch (failureReason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            errorCode = 13;
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            errorCode = 12;
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            errorCode = 14;
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            errorCode = 9;
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            errorCode = 11;
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            errorCode = 10;
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            errorCode = 8;
                            break;
                    }
                    service.onIssueDownloadFailed(issueUrl, errorCode);
                    return null;
                }
                // No path means no row ever gave one; this and a missing file both fail with 1.
                if (localPath == null) {
                    downloadManager.remove(downloadId);
                    service.onIssueDownloadFailed(issueUrl, 1);
                    return null;
                }
                File downloadedFile = new File(localPath);
                if (!downloadedFile.exists()) {
                    downloadManager.remove(downloadId);
                    service.onIssueDownloadFailed(issueUrl, 1);
                    return null;
                }

                // Same per-type handling as ExtractTask, except that failures remove the system
                // download.
                if (issueType.equals("pdf")) {    // for pdf
                    try {
                            /* copy to data */
                        service.onIssueExactionStarted(issueUrl);
                        String downloadDest = downloadDir + "/data";
                        FileUtils.copyFile(downloadedFile, new File(downloadDest));
                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            PDFContentUnziper pdfContentUnziper = new PDFContentUnziper(downloadDest, service.getApplicationContext());
                            pdfContentUnziper.unZipPDF(downloadDir);
                        }
                    } catch (IOException e) {
                        LogUtils.w(TAG, "Issue extraction failed", e);

                        downloadManager.remove(downloadId);
                        FileUtils.deleteQuietly(new File(downloadDir));
                        service.onIssueDownloadFailed(issueUrl, 5);
                        return null;
                    }
                } else if (issueType.equals("video")) {    // for video
                    String downloadDest = downloadDir + "/data";
                    service.onIssueExactionStarted(issueUrl);
                            /* copy to data */
                    try {
                        FileUtils.copyFile(downloadedFile, new File(downloadDest));
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloadManager.remove(downloadId);
                        FileUtils.deleteQuietly(new File(downloadDir));
                        service.onIssueDownloadFailed(issueUrl, 5);
                        return null;
                    }
                } else if (issueType.equals("grid")) {
                    try{
                        service.onIssueExactionStarted(issueUrl);
                        ZipExtractor.extract(downloadedFile, downloadDir, service.getApplicationContext(), progressive, verticalsEnabled, archiveOnly, verticalLimit);
                    } catch (InterruptedException e) {
                        LogUtils.w(TAG, "Issue extraction canceled", e);
                        downloadManager.remove(downloadId);
                        FileUtils.deleteQuietly(new File(downloadDir));
                        service.onIssueDownloadFailed(issueUrl, cancelReason);
                        return null;
                    } catch (ArchiveException | IOException e) {
                        LogUtils.w(TAG, "Issue extraction failed", e);
                        downloadManager.remove(downloadId);
                        FileUtils.deleteQuietly(new File(downloadDir));
                        service.onIssueDownloadFailed(issueUrl, 5);
                        return null;
                    }
                } else {
                    try {
                        service.onIssueExactionStarted(issueUrl);
                        ZipExtractor.extract(downloadedFile, downloadDir, service.getApplicationContext(), progressive, verticalsEnabled, archiveOnly, verticalLimit);
                        // Marks entries under downloadDir/verticals passed by EntryDirectoryFilter
                        // once extraction has written them.
                        MIBDownloadService.createVerticalDownloadMarkers(new File(downloadDir,
                                "verticals").
                                listFiles(new EntryDirectoryFilter(this)));
                    } catch (InterruptedException e) {
                        LogUtils.w(TAG, "Issue extraction canceled", e);
                        downloadManager.remove(downloadId);
                        FileUtils.deleteQuietly(new File(downloadDir));
                        service.onIssueDownloadFailed(issueUrl, cancelReason);
                        return null;
                    } catch (ArchiveException | IOException e) {
                        LogUtils.w(TAG, "Issue extraction failed", e);
                        downloadManager.remove(downloadId);
                        FileUtils.deleteQuietly(new File(downloadDir));
                        service.onIssueDownloadFailed(issueUrl, 5);
                        return null;
                    }
                }

                // Removing the finished system download after extraction also has DownloadManager
                // delete its downloaded file.
                downloadManager.remove(downloadId);

                service.onIssueDownloaded(issueUrl);

                // Removes the first entry equal to this URL from the list filled at enqueue time
                // for session token URLs.
                if(CancelDownloadManagerTask.getInstance().getArray().size() > 0){
                    // remove from array
                    for (int i = 0; i < CancelDownloadManagerTask.getInstance().getArray().size(); i++)
                    {
                        if (CancelDownloadManagerTask.getInstance().getArray().get(i).equals(issueUrl))
                        {
                            CancelDownloadManagerTask.getInstance().getArray().remove(i);
                            break;
                        }
                    }
                }

            }else{
                // Setting the field tells onPostExecute to leave removal to ExtractTask or
                // IssueDownloadCallback.
                downloadManager = DownloadManagerOkHttpSingleTon.getInstance(userAgent, service.getApplicationContext()).getService();

                // wifi-only when wifi is enabled, otherwise mobile
                int networkType = ((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() ? 2 : 1;

                // Up to 5 retries 3 seconds apart, progress every second, saved in the app's
                // external Downloads directory under getDownloadFileName.
                DownloadRequest downloadRequest = new DownloadRequest.Builder()
                        .url(issueUrl)
                        .retryTime(5)
                        .retryInterval(3L, TimeUnit.SECONDS)
                        .progressInterval(1L, TimeUnit.SECONDS)
                        .priority(Priority.HIGH)
                        .allowedNetworkTypes(networkType)
                        .destinationFilePath(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getDownloadFileName())
                        .downloadCallback(new IssueDownloadCallback())
                        .build();

                // The returned id is stored in CancelDownloadSingleton under the session-stripped
                // URL key that onEventMainThread and ExtractTask look up; this method then returns
                // while the download continues.
                int downloadId = downloadManager.add(downloadRequest);
                if (issueUrl.indexOf("session_token") != -1) {
                    String str = issueUrl.substring(0, issueUrl.indexOf("?"));
                    CancelDownloadSingleton.getInstance().addToArray(str, downloadId);
                }else {
                    CancelDownloadSingleton.getInstance().addToArray(issueUrl, downloadId);
                }
            }
        }
        return null;
    }

    /**
     * Names the temporary file '.download_' plus the URL's hashCode plus an extension by type;
     * hashCode can be negative, giving e.g. '.download_-42.pdf', and a null or unknown type uses
     * '.mib'. The same URL and type always give the same name.
     */
    public String getDownloadFileName() {
        if (issueType != null && issueType.equals("pdf"))
            return ".download_" + issueUrl.hashCode() + ".pdf";
        if (issueType != null && issueType.equals("video"))
            return ".download_" + issueUrl.hashCode() + ".mp4";
        if (issueType != null && issueType.equals("grid"))
            return ".download_" + issueUrl.hashCode() + ".grid";
        return ".download_" + issueUrl.hashCode() + ".mib";
    }

    /**
     * Used by onCancelled to drop this issue's entry in the service.
     */
    public void removeIssueDownload() {
        service.removeIssueDownload(issueUrl);
    }


    @Override
    public Void doInBackground(Void... params) {
        return downloadIssue();
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The OkHttp path (downloadManager set) finishes after doInBackground returns, so removal
        // is left to ExtractTask there.
        if (downloadManager == null) {
            service.removeIssueDownload(issueUrl);
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onCancelled(Void result) {
        // A cancelled AsyncTask skips onPostExecute, so removal and unregistration happen here
        // instead.
        removeIssueDownload();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Writes only the fields the JSON constructor reads; returns null if building the object
     * throws.
     */
    public JSONObject saveState() {
        try {
            return new JSONObject().put("issue_url",
                    issueUrl).put("user_agent", userAgent)
                    .put("download_dir", downloadDir).put("progress",
                            new JSONObject().put("progress", bytesDownloaded).
                                    put("total", totalSize)).
                    put("priority", priority);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Unable to save state", e);
            return null;
        }
    }

    /**
     * Stores the new priority and pushes it to the metadata download and to every vertical
     * download still running whose priority differs; finished or cancelled ones are left alone.
     */
    public void updatePriority(int priority) {
        this.priority = priority;
        if (metadataTask != null && metadataTask.getPriority() != priority) {
            metadataTask.setPriority(this.priority);
        }
        for (DownloadFutureTask task : verticalTasks.values()) {
            if ((!task.isDone() && !task.isCancelled() && task.getPriority() != priority)) {
                task.setPriority(this.priority);
            }
        }
    }

    /**
     * Fired when the event bus posts a CancelDownloadMibEvent;
     * cancel task 1 cancels the running download.
     */
    public void onEventMainThread(CancelDownloadMibEvent cancelDownloadEvent) {
        // Acts only when MIBUtils reports Kindle and Lollipop, the case in which the download went
        // through downloadManager and CancelDownloadSingleton.
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {

            int status = cancelDownloadEvent.getCancelTask();

            if (status == 1) {
                String url = cancelDownloadEvent.getIssueUrlKey();
                // Compares against the key used at enqueue time, the URL cut at '?' when it
                // contains session_token, so events for other issues return early.
                String key = issueUrl.indexOf("session_token") != -1 ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl;
                if (!key.equals(url)) {
                    return;
                }
                // Takes the stored id out of the map; the first matching entry is used.
                for (Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator(); it.hasNext(); ) {

                    Map.Entry<String, Integer> item = it.next();
                    if (item.getKey().equals(url)) {
                        cancelDownloadId = item.getValue();
                        it.remove();
                        break;
                    }
                }

                // Cancels only if the library manager still reports the id as downloading.
                if (downloadManager.isDownloading(cancelDownloadId)) {
                    downloadManager.cancel(cancelDownloadId);
                }

                // Reports reason 6 for this task's issue, which the event's URL matched.
                service.changeNotificationIssueDownloadFailed(issueUrl, 6);
                EventBus.getDefault().unregister(this);
            }
        }
    }

}
