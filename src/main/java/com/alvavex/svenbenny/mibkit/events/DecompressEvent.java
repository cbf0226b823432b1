/*
 * Mutable carrier for the state of one archive decompression: entry count, progress, start and
 * done flags, result, source type, and the source and destination paths. All fields are public and
 * default to zero, false or null.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DecompressEvent {

    public int mNumOfEntries = 0;
    public int mProgress = 0;
    public boolean isStarted = false;
    public boolean isDone = false;
    public String mDecompressPath;
    public String mMIBPath;
    public boolean result;
    public String mSourceType;

    @Override
    public String toString() {
        return "DecompressEvent{" +
                "mNumOfEntries=" + mNumOfEntries +
                ", mProgress=" + mProgress +
                ", isStarted=" + isStarted +
                ", isDone=" + isDone +
                ", mDecompressPath=" + mDecompressPath +
                ", mMIBPath='" + mMIBPath + '\'' +
                ", result=" + result +
                '}';
    }
}
