package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.io.File;

/**
 * Process-wide memory cache of rendered PDF bitmaps keyed by file. getInstance is not
 * synchronized, so first use should happen on one thread.
 */
public class PdfFileLruCacheSingleton {

    public static final String LOG_TAG = PdfFileLruCacheSingleton.class.getSimpleName();

    public static PdfFileLruCacheSingleton pdfFileLruCacheSingleton = null;
    public LruCache<File, Bitmap> mFileMemoryCache;

    public PdfFileLruCacheSingleton(){
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of its max memory for sufficient caching
        final int cacheSize = maxMemory / 16;

        mFileMemoryCache = new LruCache<File, Bitmap>(cacheSize) {
            /**
             *
             * Measure cache size in kilobytes rather than number of items.
             * @param key file
             * @param value bitmap returned from the file
             * @return bitmap byte size
             */
            @Override
            public int sizeOf(File key, Bitmap value) {
                // Integer division drops the remainder, so bitmaps under 1 KB count as 0 toward
                // the limit.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static PdfFileLruCacheSingleton getInstance(){
        if(pdfFileLruCacheSingleton == null){
            pdfFileLruCacheSingleton = new PdfFileLruCacheSingleton();
        }
        return pdfFileLruCacheSingleton;
    }

    /**
     * An existing entry for the same file is kept and the new bitmap is dropped.
     */
    public void addBitmapToFileMemoryCache(File file, Bitmap bitmap) {
        if (getBitmapFromFileMemCache(file) == null) {
            mFileMemoryCache.put(file, bitmap);
        }
    }

    public Bitmap getBitmapFromFileMemCache(File file) {
        return mFileMemoryCache.get(file);
    }

}
