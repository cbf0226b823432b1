package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Process-wide memory cache of rendered PDF bitmaps for shared assets, keyed by vertical id
 * string. getInstance is not synchronized.
 */
public class PdfStringLruCacheSingleton {

    public static final String LOG_TAG = PdfStringLruCacheSingleton.class.getSimpleName();

    public static PdfStringLruCacheSingleton pdfStringLruCacheSingleton = null;
    public LruCache<String, Bitmap> mStringMemoryCache;

    public PdfStringLruCacheSingleton(){
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of its max memory for sufficient caching
        final int cacheSize = maxMemory / 16;

        mStringMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                // Measure cache size in kilobytes rather than number of items.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static PdfStringLruCacheSingleton getInstance(){
        if(pdfStringLruCacheSingleton == null){
            pdfStringLruCacheSingleton = new PdfStringLruCacheSingleton();
        }

        return pdfStringLruCacheSingleton;
    }

    /**
     * First bitmap stored under a key wins; later puts for that key are ignored.
     */
    public void addBitmapToStringMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromStringMemCache(key) == null) {
            mStringMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromStringMemCache(String key) {
        return mStringMemoryCache.get(key);
    }

}
