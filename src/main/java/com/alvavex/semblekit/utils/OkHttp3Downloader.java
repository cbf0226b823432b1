/*
 * Fetches a URL synchronously through one OkHttpClient per instance and returns the body as text,
 * as the pkrss Downloader contract asks. The constructor fixes the charset, cache folder and
 * client once; execute and clearCache then share that client and its cache.
 */
package com.alvavex.semblekit.utils;

import android.content.Context;

import com.pkmmte.pkrss.downloader.Downloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Feed downloader on OkHttp 3 with a small disk cache per feed kind ("RSS", "CSV"). With a
 * charset the body is decoded with it (CSV feeds may be ISO-8859-1); without one OkHttp decodes
 * it from the response's content type, falling back to UTF-8.
 */
public class OkHttp3Downloader extends Downloader {
    /**
     * 1024 * 1024 = 1,048,576 bytes, the limit OkHttp keeps each instance's cache folder under.
     */
    public static final long CACHE_SIZE = 1024 * 1024;

    public final OkHttpClient mClient;
    public final Charset mCharset;
    public final File mCacheDir;

    public OkHttp3Downloader(Context context, String name) {
        this(context, name, null);
    }

    public OkHttp3Downloader(Context context, String name, Charset charset) {
        mCharset = charset;
        // The name only picks the cache subfolder, so "RSS" and "CSV" get separate feed-RSS and
        // feed-CSV caches that never evict each other.
        mCacheDir = new File(context.getCacheDir(), "feed-" + name);
        mClient = new OkHttpClient.Builder()
                .cache(new Cache(mCacheDir, CACHE_SIZE))
                .build();
    }

    @Override
    public boolean clearCache() {
        try {
            // A failed eviction is reported as false instead of being thrown.
            mClient.cache().evictAll();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String execute(String url) throws IllegalArgumentException, IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, and with it the body, on every path including
        // the throw below.
        try (Response response = mClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // Any non-2xx status fails, e.g. a 404 page reads "HTTP 404" instead of being parsed
            // as a feed.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Unable to load " + url + ": HTTP " + response.code());
            }
            if (mCharset != null) {
                // Decoding raw bytes ignores any charset the server sends in its content type.
                return new String(body.bytes(), mCharset);
            }
            return body.string();
        }
    }
}
