/*
 * Wraps the image loader's LRU disk cache so that each lookup also expires files older than
 * mMaxFileAge. It only expires them while the device has a network connection, so stale files are
 * still returned offline and cached images stay viewable.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

import java.io.File;
import java.io.IOException;

/**
 * Disc cache that only deletes old files when a connection is available, so cached files stay usable offline.
 */
public class MIBKitLimitedDiscCache extends LruDiskCache {
    public static final String LOG_TAG = MIBKitLimitedDiscCache.class.getSimpleName();

    /**
     * Maximum age in milliseconds, compared with the file's last-modified time on every get.
     */
    public final long mMaxFileAge;
    public final Context mContext;

    public MIBKitLimitedDiscCache(Context context, File directory, int maxSize, long maxAge) throws IOException {
        this(context, directory, DefaultConfigurationFactory.createFileNameGenerator(), maxSize, maxAge);
    }

    public MIBKitLimitedDiscCache(Context context, File directory, FileNameGenerator fileNameGenerator, int maxSize, long maxAge) throws IOException {
        super(directory, fileNameGenerator, maxSize);
        this.mMaxFileAge = maxAge;
        this.mContext = context.getApplicationContext();
    }

    private boolean isConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public File get(String key) {
        File file = super.get(key);

        if (file != null && file.exists()) {
            long currentTime = System.currentTimeMillis();
            long lastModifyTime = file.lastModified();

            // Example: with a maxAge of 86400000, a file modified 25 hours ago is deleted on the
            // next online lookup. The same File object is still returned afterwards.
            if(isConnectionAvailable() && currentTime - lastModifyTime > mMaxFileAge) {
                // cache is old... only delete when we have a connection
                if(!file.delete()) {
                    LogUtils.d(LOG_TAG, "Unable to delete old cache file: " + file.toString());
                }
            }
        }

        return file;
    }
}
