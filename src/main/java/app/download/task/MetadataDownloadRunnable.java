/*
 * Fetches an issue's metadata on the download executor in two passes into a private cache folder,
 * then moves the result into the issue directory in one step. The first pass fetches issue.xml
 * plus either metadata.zip or the separate vertical.xml and thumbnail entries. The cached
 * issue.xml then names the toc and overlay verticals, whose assets the second pass fetches while
 * totalSize grows. Progress and the outcome go back to MIBDownloadService through its onMetadata
 * callbacks, and the cache folder is removed whatever the outcome.
 */
package app.download.task;

import com.alvavex.svenbenny.mibkit.services.download.IssueDirectory;
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Downloads what an issue needs before any vertical can be shown: issue.xml, then either
 * metadata.zip (unpacked in place) or every vertical.xml and thumbnail, then the whole content of
 * the verticals named in the toc and overlay elements, which get their .downloaded marker. For a
 * preview download, the verticals of the preview are then listed in IssueXmlParser for the
 * issue download to fetch.
 */
public class MetadataDownloadRunnable extends DownloadRunnable {

    public static final String LOG_TAG = "MetadataDownloadRunnable";
    public static final String METADATA_ZIP = "metadata.zip";

    public MetadataDownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory,
                                    String cacheDirectory, boolean previewEnabled, boolean productPreviewEnabled,
                                    boolean productEntitled, int productPreviewIndex) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory, previewEnabled, productPreviewEnabled,
                productEntitled, productPreviewIndex);
    }

    @Override
    public void onProgress(long progress, long total) {
        service.onMetadataProgress(url, progress, total);
    }

    @Override
    public void run() {
        // The cache folder is created before the try, so the finally block removes it on every
        // path, including the early return.
        File cache = new File(cacheDirectory, "metadata");
        try {
            IssueDirectory directory = service.getIssueDirectory(url, userAgent);
            Pinch pinch = service.getPinch(url, userAgent);
            // A missing issue.xml entry is handled like a missing directory, because later steps
            // read that file. The download fails with ERROR_PINCH and nothing is fetched.
            if (directory == null || pinch == null || directory.mIssueXml == null) {
                LogUtils.e(LOG_TAG, "No issue directory for " + url);
                service.onMetadataDownloadFailed(url, MIBDownloadService.ERROR_PINCH);
                return;
            }

            List<ExtendedZipEntry> entries = new ArrayList<>();
            entries.add(directory.mIssueXml);
            // metadata.zip takes the place of the separate vertical.xml and thumbnail entries. It
            // is unpacked once the download is done.
            if (directory.mMetadataZip != null) {
                entries.add(directory.mMetadataZip);
            } else {
                entries.addAll(directory.mVerticalXmls.values());
                entries.addAll(directory.mThumbnails);
            }
            // Here totalSize covers only the first pass, and the second pass adds to it. For
            // example, 10 KB of xml and a 90 KB zip give 100 KB, then 400 KB of toc assets raise
            // the total to 500 KB while progress keeps counting.
            totalSize = sizeOf(entries);
            // Starting at 0 makes the first report show 0 of the total, and downloadEntries counts
            // on from here.
            progress = 0;
            onProgress(progress, totalSize);

            // Leftovers of an earlier run are wiped first, so stale files are never moved into the
            // issue.
            FileUtils.deleteQuietly(cache);
            FileUtils.forceMkdir(cache);
            downloadEntries(pinch, entries, cache);

            // The zip unpacks into the same cache folder, next to issue.xml, so its content moves
            // with the rest. The zip itself is deleted first and never reaches the issue
            // directory.
            File metadataZip = new File(cache, METADATA_ZIP);
            if (metadataZip.exists()) {
                unzip(metadataZip, cache);
                FileUtils.deleteQuietly(metadataZip);
            }

            // The toc and overlay verticals are part of the metadata: without them the issue
            // can't be opened.
            File cachedIssueXml = new File(cache, "issue.xml");
            // The links are read from the cached copy because the new issue.xml is not in the
            // issue directory until moveTree runs.
            List<String> metadataLinks = MIBDownloadService.getMetadataVerticalLinks(cachedIssueXml);
            List<ExtendedZipEntry> verticalEntries = new ArrayList<>();
            for (String link : metadataLinks) {
                // A null link, or a vertical that isVerticalDownloaded already reports, adds no
                // entries.
                if (link == null || MIBDownloadService.isVerticalDownloaded(downloadDirectory, link)) {
                    continue;
                }
                List<ExtendedZipEntry> assets = directory.mVerticalAssets.get(link);
                if (assets != null) {
                    verticalEntries.addAll(assets);
                }
                ExtendedZipEntry verticalXml = directory.mVerticalXmls.get(link);
                // A vertical.xml is fetched only when neither metadata.zip nor the first pass
                // already put it in the cache.
                if (verticalXml != null && !new File(cache, verticalXml.getName()).exists()) {
                    verticalEntries.add(verticalXml);
                }
            }
            // += keeps the first pass in the total. downloadEntries continues from the current
            // progress, so the reported figure never drops.
            totalSize += sizeOf(verticalEntries);
            downloadEntries(pinch, verticalEntries, cache);

            File issueDir = new File(downloadDirectory);
            // moveTree merges into the issue directory, so files already there stay unless the
            // cache holds a file at the same path.
            moveTree(cache, issueDir);
            // Markers are made for every non-null toc or overlay link, including those skipped as
            // already downloaded. They are made only after the move, so no marker exists before
            // its files.
            for (String link : metadataLinks) {
                if (link != null) {
                    MIBDownloadService.createVerticalDownloadMarkers(
                            new File(issueDir, MIBDownloadService.VERTICALS + link));
                }
            }

            // The moved issue.xml is read because moveTree has removed the cache copy.
            if (isPreview()) {
                listPreviewVerticals(new File(issueDir, "issue.xml"));
            }

            service.onMetadataDownloaded(url);
        } catch (InterruptedException e) {
            // cancelled: the executor reports the cancellation
            LogUtils.w(LOG_TAG, "Metadata download interrupted: " + url);
        } catch (IOException e) {
            // Only IOExceptions are reported as failures. A damaged metadata.zip makes ZipFile
            // raise a ZipException, which maps to corrupted data.
            LogUtils.w(LOG_TAG, "Metadata download failed: " + url, e);
            service.onMetadataDownloadFailed(url, errorCodeFor(e));
        } finally {
            // This runs on every path. After a successful moveTree, the folder is already gone.
            FileUtils.deleteQuietly(cache);
        }
    }

    /**
     * Lists the preview's verticals (those in the toc, the overlay or among the first
     * productPreviewIndex verticals) in IssueXmlParser, where the issue download reads them.
     */
    public void listPreviewVerticals(File issueXml) {
        // The vertical list is held statically in IssueXmlParser and cleared first, so only this
        // issue's preview verticals are in it afterwards.
        IssueXmlParser.clearVerticalList();
        for (String link : MIBDownloadService.getVerticalLinks(issueXml)) {
            // A link that an earlier issueXmlParse call already put in the list is not parsed
            // again.
            if (!IssueXmlParser.getVerticalLinks().contains(link)) {
                IssueXmlParser.issueXmlParse(issueXml, link, productPreviewIndex);
            }
        }
    }

    /** Unpacks zip into directory; entries that would land outside it are refused. */
    public static void unzip(File zip, File directory) throws IOException {
        // base is canonical, so the check below compares resolved paths. An entry named ../x
        // resolves to the parent of directory, fails both tests and aborts the whole unzip. An
        // entry that resolves to directory itself passes.
        String base = directory.getCanonicalPath();
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(directory, entry.getName());
                String path = out.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Entry is outside of the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(out);
                    continue;
                }
                // Parent folders are created here for files whose directory entries are missing or
                // come later in the zip.
                FileUtils.forceMkdir(out.getParentFile());
                InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                // Both streams are closed even when the copy fails. The ZipFile is closed by the
                // outer finally.
                try {
                    IOUtils.copy(in, os);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(os);
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
