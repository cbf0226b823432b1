/*
 * Process-wide holder created lazily by getInstance. It keeps a map from string keys to int values
 * plus an int flag for the archive button that starts at 0, and getArray returns the live map.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;

/**
 * Singleton Klasse die eine referenz certhaelt ob ein Download aktiv ist, und/oder abgebrochen wird
 */
public class CancelDownloadSingleton {

    public static CancelDownloadSingleton mInstance = null;
    public HashMap<String, Integer> list = null;
    public int mShowArchiveButton;

    public CancelDownloadSingleton() {
        list = new HashMap<>();
        mShowArchiveButton = 0;
    }
    public static CancelDownloadSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new CancelDownloadSingleton();
        }
        return mInstance;
    }
    /**
     * put replaces any value already stored for the key, so each key holds one value.
     */
    public void addToArray(String key, int value) {
        list.put(key, value);
    }
    public HashMap<String, Integer> getArray () {
        return list;
    }
    public int getShowArchiveButton (){
        return mShowArchiveButton;
    }
    /**
     * Clearing the map leaves mShowArchiveButton unchanged.
     */
    public void setArrayEmpty() {
        if (list != null && list.size() > 0) {
            list.clear();
        }
    }
    public void setShowArchiveButton(int state){
        this.mShowArchiveButton = state;
    }
}
