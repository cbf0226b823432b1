package app.download.task;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Base of the metadata and vertical downloads that MIBDownloadService runs on its executor. The
 * entries of the remote issue archive are fetched one by one through Pinch into a cache folder,
 * then moved into the download directory, so a half-finished download never shows up
 * there. The fields are what MIBDownloadService saves to restore its queue.
 */
public abstract class DownloadRunnable implements Runnable {

    public static final String LOG_TAG = "DownloadRunnable";

    public final MIBDownloadService service;
    /** The issue url. */
    public final String url;
    public final String userAgent;
    public final String downloadDirectory;
    public final String cacheDirectory;
    public final boolean previewEnabled;
    public final boolean productPreviewEnabled;
    public final boolean productEntitled;
    public final int productPreviewIndex;

    /** Bytes written so far; -1 until the download starts. */
    public volatile long progress = -1;
    /** Bytes to write in all; -1 until known. */
    public volatile long totalSize = -1;

    public DownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory,
                            String cacheDirectory, boolean previewEnabled, boolean productPreviewEnabled,
                            boolean productEntitled, int productPreviewIndex) {
        this.service = service;
        this.url = url;
        this.userAgent = userAgent;
        this.downloadDirectory = downloadDirectory;
        this.cacheDirectory = cacheDirectory;
        this.previewEnabled = previewEnabled;
        this.productPreviewEnabled = productPreviewEnabled;
        this.productEntitled = productEntitled;
        this.productPreviewIndex = productPreviewIndex;
    }

    /**
     * True when only the preview part of the issue is to be fetched: previews are on for the app
     * and the product, the user is not entitled and a preview length is set.
     */
    public boolean isPreview() {
        return previewEnabled && productPreviewEnabled && !productEntitled && productPreviewIndex > 0;
    }

    /** Called after every chunk with the running totals. */
    public abstract void onProgress(long progress, long total);

    public static long sizeOf(List<ExtendedZipEntry> entries) {
        long size = 0;
        for (ExtendedZipEntry entry : entries) {
            size += entry.getSize();
        }
        return size;
    }

    /**
     * Downloads the entries into directory, keeping their archive paths, and reports progress
     * counted on from the current value.
     */
    public void downloadEntries(Pinch pinch, List<ExtendedZipEntry> entries, File directory)
            throws IOException, InterruptedException {
        for (ExtendedZipEntry entry : entries) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Download interrupted");
            }
            final long base = progress < 0 ? 0 : progress;
            LogUtils.v(LOG_TAG, "Downloading " + entry.getName());
            pinch.downloadFile(entry, directory.getAbsolutePath(), entry.getName(), new Pinch.ProgressListener() {
                @Override
                public void onProgress(long written, long total) {
                    progress = base + written;
                    DownloadRunnable.this.onProgress(progress, totalSize);
                }
            });
            progress = base + entry.getSize();
        }
    }

    /**
     * Moves every file under source into the same place under destination, replacing files that
     * are there, then removes source.
     */
    public static void moveTree(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            FileUtils.forceMkdir(destination);
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    moveTree(child, new File(destination, child.getName()));
                }
            }
            FileUtils.deleteQuietly(source);
        } else if (source.exists()) {
            if (destination.isDirectory()) {
                FileUtils.deleteDirectory(destination);
            } else if (destination.exists() && !destination.delete()) {
                throw new IOException("Unable to replace " + destination);
            }
            if (!source.renameTo(destination)) {
                FileUtils.moveFile(source, destination);
            }
        }
    }

    /**
     * Error code for a failed transfer: entries that arrive damaged are corrupted data, anything
     * else is a network error (which the issue download retries).
     */
    public static int errorCodeFor(IOException e) {
        return e instanceof java.util.zip.ZipException ? MIBDownloadService.ERROR_CORRUPTED_DATA
                : MIBDownloadService.ERROR_NETWORK;
    }
}
