/*
 * Lookup service that pages and block views query by page id. Each method answers from grid
 * content that is already loaded. Several methods return null, rather than throwing, when the id,
 * link or tag is unknown.
 */
package com.alvavex.semblekit;

import com.alvavex.semblekit.model.blocks.PageInfo;
import com.alvavex.semblekit.model.pages.Page;

import java.io.File;

/**
 * Looks pages up in the loaded grid content (grid.json and one folder with page.json per page).
 */
public interface SemblePageNavigator {

    /**
     * @return the grid entry of the page, or null when the grid has none.
     */
    PageInfo getPageInfo(String pageId);

    /**
     * @return the id of the page that the link of the source page points at, or null.
     */
    String getPageId(String linkId, String sourcePageId);

    /**
     * Folder holding the files of one page, where that page's page.json lives.
     */
    File getPageContentDirectory(String pageId);

    /**
     * @return the page read from its page.json, or null when it can't be read.
     */
    Page getPage(String pageId);

    boolean hasBackLink(String pageId);

    boolean isPageAvailable(String pageId);

    /**
     * @return the id of the first grid page tagged with the tag, or null.
     */
    String getFirstPageWithTag(String tag);

    File getGridContentDirectory();
}
