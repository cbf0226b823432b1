package app.download.task;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the vertical folders of an extracted issue that came out whole (see
 * {@link ZipExtractor#isPartialVertical(File)}), for ExtractTask to mark as downloaded.
 */
public class VerticalDirectoryFilter implements FileFilter {

    public final IssueDownloadTask.ExtractTask task;

    public VerticalDirectoryFilter(IssueDownloadTask.ExtractTask task) {
        this.task = task;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !ZipExtractor.isPartialVertical(file);
    }
}
