/*
 * Mutable progress record that the compressor fills in while an issue folder is packed. A fresh
 * instance starts at zero, with isStarted and isDone both false.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Progress and result of compressing an issue folder into a MIB file. Created by reflection
 * (MIBCompressor.mEventClass), so it keeps a public no-arg constructor. Fields are updated in place.
 */
public class CompressEvent {

    public int mNumOfEntries = 0;
    public int mProgress = 0;
    public long mProcessedBytes = 0;
    public boolean isStarted = false;
    public boolean isDone = false;
    /**
     * A plain boolean, so a result that was never set reads false, exactly like a failure.
     */
    public boolean result;
    public String mSourceDir;
    public String mMIBPath;

    @Override
    public String toString() {
        return "CompressEvent{" +
                "mNumOfEntries=" + mNumOfEntries +
                ", mProgress=" + mProgress +
                ", mProcessedBytes=" + mProcessedBytes +
                ", isStarted=" + isStarted +
                ", isDone=" + isDone +
                ", result=" + result +
                ", mSourceDir='" + mSourceDir + '\'' +
                ", mMIBPath='" + mMIBPath + '\'' +
                '}';
    }
}
