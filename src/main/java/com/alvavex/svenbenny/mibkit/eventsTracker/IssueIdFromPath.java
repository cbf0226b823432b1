/*
 * Normalises separators and trailing slashes, then splits the path into segments. It takes the
 * segment after the last my_issues folder, or the final segment when there is none, and drops a
 * .mib suffix.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

/**
 * Turns the path of an opened issue into the issue (product) id that analytics rows record.
 * Issues live in "&lt;storage&gt;/my_issues/&lt;product id&gt;" (a folder, or a ".mib" file beside
 * it); content files of an issue sit below that folder.
 */
public class IssueIdFromPath {

    private static final String ISSUE_FOLDER = "my_issues";
    private static final String MIB_EXTENSION = ".mib";

    private IssueIdFromPath() {
    }

    /**
     * Returns the product id named by the issue path, or null for a null path.
     */
    public static String getIssueID(String mibPath) {
        if (mibPath == null) {
            return null;
        }
        String path = mibPath.replace('\\', '/');
        // Keeps at least one character, so a lone "/" is not emptied.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] parts = path.split("/");
        String id = parts[parts.length - 1];
        // The segment right after the issue folder is the product id, whatever lies below it.
        for (int i = parts.length - 2; i >= 0; i--) {
            if (ISSUE_FOLDER.equals(parts[i])) {
                // Because the search starts at parts.length - 2, i + 1 is always in range. For
                // example, /data/my_issues/123/v/a.html gives 123, and /data/my_issues/123.mib
                // gives 123.mib before the suffix is cut.
                id = parts[i + 1];
                break;
            }
        }
        // The check ignores case, so 123.MIB also becomes 123.
        if (id.toLowerCase().endsWith(MIB_EXTENSION)) {
            id = id.substring(0, id.length() - MIB_EXTENSION.length());
        }
        return id;
    }
}
