// Stand-in for the Google Play APK expansion downloader library (play-apk-expansion), which no
// registry serves. Only the members the app calls; nothing is downloaded.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    /** Where expansion files are kept: Android/obb/<package>. */
    public static String getSaveFilePath(Context c) {
        File root = Environment.getExternalStorageDirectory();
        return root.toString() + "/Android/obb/" + c.getPackageName();
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File fileForNewFile = new File(generateSaveFileName(c, fileName));
        if (fileForNewFile.exists()) {
            if (fileForNewFile.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                fileForNewFile.delete();
            }
        }
        return false;
    }

    /** The library's own state texts are not here; the platform's generic strings stand in. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        // Unlike the library, which gives each state its own text, only completed and canceled get
        // distinct strings here, and every other state gives the unknown-name string.
        switch (state) {
            case IDownloaderClient.STATE_COMPLETED:
                return android.R.string.ok;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return android.R.string.cancel;
            default:
                return android.R.string.unknownName;
        }
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format(Locale.US, "%.2f", (float) overallProgress / (1024.0f * 1024.0f)) + "MB /"
                + String.format(Locale.US, "%.2f", (float) overallTotal / (1024.0f * 1024.0f)) + "MB";
    }

    public static String getTimeRemaining(long timeRemainingMillis) {
        long seconds = timeRemainingMillis / 1000;
        // Always hours and minutes: 90000 ms gives 90 seconds, which prints "0:01", whereas the
        // library switches to minutes and seconds below one hour.
        return String.format(Locale.US, "%d:%02d", seconds / 3600, (seconds / 60) % 60);
    }

    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }
}
