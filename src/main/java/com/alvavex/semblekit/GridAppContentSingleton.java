/*
 * Process-wide holder of grid state that the host screen and page fragments read and write
 * directly through public fields and plain accessors. getInstance creates the one instance lazily
 * under the class lock. Only that creation is guarded against concurrent callers; the fields and
 * setters are not synchronized.
 */
package com.alvavex.semblekit;

import androidx.fragment.app.Fragment;

import com.alvavex.semblekit.model.blocks.AppContent;

/**
 * Holds the grid content loaded from grid.json and the state of the grid reader shared between
 * the host screen and its page fragments.
 */
public class GridAppContentSingleton {

    /**
     * This field is static, so the instance and everything it references, including the grid
     * fragment, stay reachable for the life of the process.
     */
    private static GridAppContentSingleton sInstance;

    /** The parsed grid.json. */
    public AppContent appContent;
    /** Page enter, page exit, back enter, back exit animations of the last page transition. */
    public int[] transitionType;
    /** Set while a pull-to-refresh reloads the grid, so the restore doesn't load it again. */
    public boolean pullToRefresh;

    private String mStartPage;
    private int mPdfToIssue;
    private Fragment mGridFragment;

    public static synchronized GridAppContentSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new GridAppContentSingleton();
        }
        return sInstance;
    }

    public String getStartPage() {
        return mStartPage;
    }

    public void setStartPage(String startPage) {
        mStartPage = startPage;
    }

    /**
     * 1 once a PDF page of the grid was handed to a PDF viewer.
     */
    public int getPdfToIssue() {
        return mPdfToIssue;
    }

    public void setPdfToIssue(int pdfToIssue) {
        mPdfToIssue = pdfToIssue;
    }

    public Fragment getGridFragment() {
        return mGridFragment;
    }

    public void setGridFragment(Fragment gridFragment) {
        mGridFragment = gridFragment;
    }
}
