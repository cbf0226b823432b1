/*
 * Fetches one vertical's assets on the download executor in a single pass, moves them into the
 * issue directory and writes the vertical's .downloaded marker. Progress and the outcome go back
 * through the service's onVertical callbacks. Unlike the metadata download, it does not need an
 * issue.xml entry, and it checks for an existing vertical.xml in the issue directory, not in its
 * cache.
 */
package app.download.task;

import com.alvavex.svenbenny.mibkit.services.download.IssueDirectory;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Downloads the content of one vertical (everything under verticals/&lt;name&gt;/ apart from the
 * thumbnails, plus its vertical.xml when the metadata did not bring it), moves it into the issue
 * directory and creates the vertical's .downloaded marker. A vertical that already has its
 * marker completes at once.
 */
public class VerticalDownloadRunnable extends DownloadRunnable {

    public static final String LOG_TAG = "VerticalDownloadRunnable";

    /** The vertical's link (its folder name under verticals/). */
    public final String verticalName;

    public VerticalDownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory,
                                    String cacheDirectory, String verticalUrl, boolean previewEnabled,
                                    boolean productPreviewEnabled, boolean productEntitled, int productPreviewIndex) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory, previewEnabled, productPreviewEnabled,
                productEntitled, productPreviewIndex);
        // The value is used both as the key into the issue directory's maps and as the folder name
        // under VERTICALS.
        this.verticalName = verticalUrl;
    }

    @Override
    public void onProgress(long progress, long total) {
        service.onVerticalProgress(url, verticalName, progress, total);
    }

    @Override
    public void run() {
        // This check runs before any network work. progress and totalSize are set to 0, so the
        // task reads as a finished, empty download before success is reported.
        if (MIBDownloadService.isVerticalDownloaded(downloadDirectory, verticalName)) {
            progress = 0;
            totalSize = 0;
            service.onVerticalDownloaded(url, verticalName);
            return;
        }
        // The folder is named after the vertical, so concurrent downloads of different verticals
        // use separate cache folders.
        File cache = new File(cacheDirectory, "vertical_" + verticalName);
        try {
            IssueDirectory directory = service.getIssueDirectory(url, userAgent);
            Pinch pinch = service.getPinch(url, userAgent);
            // Only a missing directory or a missing Pinch fails the task here, with ERROR_PINCH.
            if (directory == null || pinch == null) {
                LogUtils.e(LOG_TAG, "No issue directory for " + url);
                service.onVerticalDownloadFailed(url, verticalName, MIBDownloadService.ERROR_PINCH);
                return;
            }
            File issueDir = new File(downloadDirectory);
            List<ExtendedZipEntry> entries = new ArrayList<>();
            List<ExtendedZipEntry> assets = directory.mVerticalAssets.get(verticalName);
            if (assets != null) {
                entries.addAll(assets);
            }
            ExtendedZipEntry verticalXml = directory.mVerticalXmls.get(verticalName);
            // The metadata download has already moved its files into the issue directory, so a
            // vertical.xml found there is not fetched again.
            if (verticalXml != null && !new File(issueDir, verticalXml.getName()).exists()) {
                entries.add(verticalXml);
            }
            // A vertical with no assets and no missing xml gives an empty list and a total of 0.
            // The task then moves an empty cache folder and still writes the marker.
            totalSize = sizeOf(entries);
            progress = 0;
            onProgress(progress, totalSize);

            FileUtils.deleteQuietly(cache);
            FileUtils.forceMkdir(cache);
            downloadEntries(pinch, entries, cache);
            moveTree(cache, issueDir);
            // The marker is written only after moveTree returns, so a failure during download or
            // move leaves the vertical without a marker.
            MIBDownloadService.createVerticalDownloadMarkers(
                    new File(issueDir, MIBDownloadService.VERTICALS + verticalName));
            service.onVerticalDownloaded(url, verticalName);
        } catch (InterruptedException e) {
            // cancelled: the executor reports the cancellation
            LogUtils.w(LOG_TAG, "Vertical download interrupted: " + verticalName);
        } catch (IOException e) {
            LogUtils.w(LOG_TAG, "Vertical download failed: " + verticalName, e);
            service.onVerticalDownloadFailed(url, verticalName, errorCodeFor(e));
        } finally {
            // This runs on every path. After a successful move, there is nothing left to remove.
            FileUtils.deleteQuietly(cache);
        }
    }
}
