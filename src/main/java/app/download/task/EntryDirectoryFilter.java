/*
 * Accepts directories only, and only those whose canonical path ZipExtractor has not recorded as
 * partial. A folder whose path cannot be resolved counts as whole.
 */
package app.download.task;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the vertical folders of an extracted issue that came out whole (see
 * {@link ZipExtractor#isPartialVertical(File)}), for IssueDownloadTask to mark as downloaded.
 */
public class EntryDirectoryFilter implements FileFilter {

    public final IssueDownloadTask task;

    public EntryDirectoryFilter(IssueDownloadTask task) {
        this.task = task;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !ZipExtractor.isPartialVertical(file);
    }
}
