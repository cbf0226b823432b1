/*
 * Plain holder of the zip entries of one issue archive, grouped so callers can fetch each one by
 * its role instead of scanning the archive again. Every collection starts empty rather than null,
 * so callers can iterate them before anything is added.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import guru.benson.pinch.ExtendedZipEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of a remote issue archive sorted by role: issue.xml, metadata.zip, each vertical's
 * vertical.xml, the thumbnails and the remaining assets of each vertical (keyed by vertical
 * name). Filled by MIBDownloadService.downloadIssueDirectory.
 */
public class IssueDirectory {

    public ExtendedZipEntry mIssueXml;

    /** Null when the issue is not progressive. */
    public ExtendedZipEntry mMetadataZip;

    /**
     * Keyed by vertical name, with one vertical.xml entry per vertical; a second put under the
     * same name replaces the first.
     */
    public Map<String, ExtendedZipEntry> mVerticalXmls = new HashMap<String, ExtendedZipEntry>();

    public List<ExtendedZipEntry> mThumbnails = new ArrayList<ExtendedZipEntry>();

    public Map<String, ArrayList<ExtendedZipEntry>> mVerticalAssets = new HashMap<String, ArrayList<ExtendedZipEntry>>();
}
