/*
 * Process-wide holder for a list of strings: getInstance creates the one instance on first call
 * and returns it afterwards, and getArray returns the live list, not a copy.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;

/**
 * Singleton Klasse die eine referenz certhaelt ob der download aktiv ist und/oder abgebrochen wird
 */
public class CancelDownloadManagerTask {
    public static CancelDownloadManagerTask mInstance = null;
    public ArrayList<String> list = null;

    /**
     * The constructor is public, so new creates a separate instance that getInstance does not see.
     */
    public CancelDownloadManagerTask() {
        list = new ArrayList<>();
    }

    public static CancelDownloadManagerTask getInstance() {
        if (mInstance == null) {
            mInstance = new CancelDownloadManagerTask();
        }
        return mInstance;
    }

    public void addToArray (String string) {
        list.add(string);
    }

    public ArrayList<String> getArray () {
        return list;
    }

    public void setArrayEmpty() {
        if (list != null && list.size() > 0) {
            list.clear();
        }
    }
}
