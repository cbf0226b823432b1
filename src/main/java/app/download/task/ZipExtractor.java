/*
 * Extracts a whole issue archive in one streaming pass with Commons Compress, which works out the
 * archive type from the stream. For a preview, issue.xml is first read out with ZipFile, so the
 * preview set is known before streaming starts. Entries of other verticals are then skipped, apart
 * from their vertical.xml and thumbnails. The skipped verticals go into a process-wide set of
 * canonical paths, which isPartialVertical answers and the two directory filters consult. Each
 * extraction first drops the marks under its own destination. Search text extraction runs last and
 * may fail without failing the extraction.
 */
package app.download.task;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Unpacks a downloaded issue archive (mib or grid) into the issue directory. For a preview
 * download only the preview's verticals (toc, overlay and the first productPreviewIndex
 * verticals) are unpacked whole; the other verticals get only their vertical.xml and thumbnails,
 * and are remembered as partial so that no .downloaded marker is made for them. The search text
 * of PDF verticals is extracted once the archive is unpacked.
 */
public final class ZipExtractor {

    public static final String LOG_TAG = "ZipExtractor";
    public static final String ISSUE_XML = "issue.xml";

    /** Canonical paths of vertical folders that a preview extraction left partial. */
    private static final Set<String> sPartialVerticals =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ZipExtractor() {
    }

    /**
     * @throws InterruptedException when the thread is interrupted (the download was cancelled)
     * @throws ArchiveException     when the file is no archive
     * @throws IOException          when reading or writing fails
     */
    public static void extract(File archive, String destination, Context context, boolean previewEnabled,
                               boolean productPreviewEnabled, boolean productEntitled, int productPreviewIndex)
            throws InterruptedException, ArchiveException, IOException {
        File destDir = new File(destination);
        // forceMkdir also creates missing parent folders, and it fails if a file stands at that
        // path.
        FileUtils.forceMkdir(destDir);
        String base = destDir.getCanonicalPath();
        // Marks left by an earlier extraction into this directory are dropped. A vertical that
        // this run skips is added back after the pass, and one unpacked whole stays cleared. The
        // concurrent set lets clearPartial remove entries while iterating.
        clearPartial(base);

        Set<String> previewVerticals = null;
        // This is the same rule as DownloadRunnable.isPreview. When issue.xml cannot be read out,
        // previewVerticals stays null and the whole archive is extracted.
        if (previewEnabled && productPreviewEnabled && !productEntitled && productPreviewIndex > 0) {
            File issueXml = extractIssueXml(archive, destDir);
            if (issueXml != null) {
                previewVerticals = previewVerticals(issueXml, productPreviewIndex);
            }
        }
        // Being a set, it records a vertical with many skipped entries only once.
        Set<String> skipped = new HashSet<>();

        // The stream is buffered because the factory detects the format by marking and resetting
        // it. An unrecognised format raises ArchiveException.
        InputStream fileIn = new BufferedInputStream(new FileInputStream(archive));
        ArchiveInputStream in = null;
        try {
            in = new ArchiveStreamFactory().createArchiveInputStream(fileIn);
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // The interrupt is checked before each entry, so a cancel stops between files and
                // keeps what is already written.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Extraction interrupted");
                }
                // An entry the library cannot decode, such as an encrypted one or one with an
                // unsupported method, fails the whole extraction instead of leaving a silent gap.
                if (!in.canReadEntryData(entry)) {
                    throw new IOException("Unreadable archive entry " + entry.getName());
                }
                String name = entry.getName();
                String vertical = verticalOf(name);
                // Example with the preview set {v1}: verticals/v2/img/a.png is skipped and v2 is
                // marked partial; verticals/v2/vertical.xml is written; issue.xml has no vertical
                // and is always written.
                if (previewVerticals != null && vertical != null && !previewVerticals.contains(vertical)
                        && !isMetadataPath(name)) {
                    skipped.add(vertical);
                    continue;
                }
                File out = new File(destDir, name);
                String path = out.getCanonicalPath();
                // Canonical paths are compared, so an entry such as ../x that resolves outside the
                // destination aborts the extraction.
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Entry is outside of the target folder: " + name);
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(out);
                    continue;
                }
                FileUtils.forceMkdir(out.getParentFile());
                // FileOutputStream replaces an existing file, including the issue.xml written
                // earlier for the preview check.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    // copy reads only the current entry's data. Only os is closed, so the archive
                    // stream stays open for the next entry.
                    IOUtils.copy(in, os);
                } finally {
                    os.close();
                }
            }
        } finally {
            // Closing the archive stream also closes fileIn. When the factory failed, in is null
            // and fileIn is closed directly.
            if (in != null) {
                in.close();
            } else {
                fileIn.close();
            }
        }
        // Partial marks are recorded only after the whole pass succeeds. If an exception was
        // thrown, the set is left with this directory's marks cleared.
        for (String vertical : skipped) {
            sPartialVerticals.add(new File(destDir, MIBDownloadService.VERTICALS + vertical).getCanonicalPath());
        }

        try {
            // Runs after every successful extraction, preview or not, on the destination folder.
            UnzipPdfData.UnzipPdfData(context, destination);
        } catch (RuntimeException | LinkageError e) {
            // the search text is optional; the issue is readable without it
            LogUtils.w(LOG_TAG, "Search text extraction failed", e);
        }
    }

    /**
     * True when a preview extraction skipped the content of this vertical folder.
     */
    public static boolean isPartialVertical(File verticalDirectory) {
        // Canonical paths are compared, so a relative path or one reached through a symlink still
        // matches. A path that cannot be resolved counts as not partial.
        try {
            return sPartialVerticals.contains(verticalDirectory.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    private static void clearPartial(String base) {
        // The match uses base plus the separator, so a sibling folder sharing a prefix keeps its
        // marks: clearing issue1 leaves issue10 alone.
        for (String path : sPartialVerticals) {
            if (path.startsWith(base + File.separator)) {
                sPartialVerticals.remove(path);
            }
        }
    }

    /** "verticals/v1/img/a.png" gives "v1"; null outside verticals/. */
    private static String verticalOf(String name) {
        // verticals/v1 with no slash after the name, or verticals//x, gives null, so such entries
        // are never skipped.
        if (!name.startsWith(MIBDownloadService.VERTICALS)) {
            return null;
        }
        String rest = name.substring(MIBDownloadService.VERTICALS.length());
        int slash = rest.indexOf('/');
        return slash <= 0 ? null : rest.substring(0, slash);
    }

    /** The vertical.xml and thumbnails of a vertical belong to the metadata. */
    private static boolean isMetadataPath(String name) {
        // This is called only after verticalOf found a vertical, so the prefix and a slash after
        // the name are present. verticals/v1/thumbnails/t.jpg leaves thumbnails/t.jpg, which
        // counts as metadata.
        String rest = name.substring(MIBDownloadService.VERTICALS.length());
        String inVertical = rest.substring(rest.indexOf('/') + 1);
        return inVertical.equals("vertical.xml") || inVertical.startsWith("thumbnails/");
    }

    /**
     * Reads only the root issue.xml by random access, before the streaming pass. It returns null
     * when the archive is not a zip or lacks the entry, which turns preview filtering off.
     */
    private static File extractIssueXml(File archive, File destDir) throws IOException {
        ZipFile zip;
        try {
            zip = new ZipFile(archive);
        } catch (IOException e) {
            // not a zip: the streaming pass reports what it is
            return null;
        }
        try {
            ZipEntry entry = zip.getEntry(ISSUE_XML);
            if (entry == null) {
                return null;
            }
            File out = new File(destDir, ISSUE_XML);
            InputStream in = zip.getInputStream(entry);
            try {
                FileUtils.copyInputStreamToFile(in, out);
            } finally {
                in.close();
            }
            return out;
        } finally {
            zip.close();
        }
    }

    /**
     * The set is the union of links that pass any of the three IssueXmlParser checks, the toc and
     * overlay links, and the links that IssueXmlParser lists for the index. A link from any of
     * these sources is extracted whole.
     */
    private static Set<String> previewVerticals(File issueXml, int productPreviewIndex) {
        Set<String> links = new HashSet<>();
        for (String link : MIBDownloadService.getVerticalLinks(issueXml)) {
            if (IssueXmlParser.checkTocVerticals(issueXml, link)
                    || IssueXmlParser.checkOverlayVerticals(issueXml, link)
                    || IssueXmlParser.checkVerticals(issueXml, link, productPreviewIndex)) {
                links.add(link);
            }
        }
        links.addAll(MIBDownloadService.getMetadataVerticalLinks(issueXml));
        links.addAll(IssueXmlParser.getVerticalLinksList(issueXml, productPreviewIndex));
        return links;
    }
}
