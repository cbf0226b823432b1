/*
 * Wraps one OkHttp call at a time. start runs the request synchronously and keeps the Response,
 * contentLength and byteStream read from that Response, and close releases it. Because an instance
 * holds a single response, copy gives each running request its own instance while sharing the
 * client.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloader that goes through an OkHttpClient, so the client's interceptors (e.g. the
 * User-agent header) apply to every request.
 */
public class OkHttpDownloader implements Downloader {

    public final OkHttpClient client;
    public Response response;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpDownloader create(OkHttpClient client) {
        return new OkHttpDownloader(client);
    }

    @Override
    public int start(String url, long offset) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (offset > 0) {
            // Asks for an open-ended range; for example, offset 1024 requests byte 1024 to the
            // end. The server may still answer 200 with the whole file, and the caller sees that
            // in the returned status code.
            builder.header("Range", "bytes=" + offset + "-");
        }
        response = client.newCall(builder.build()).execute();
        return response.code();
    }

    @Override
    public long contentLength() {
        if (response == null || response.body() == null) {
            return -1;
        }
        return response.body().contentLength();
    }

    @Override
    public InputStream byteStream() throws IOException {
        ResponseBody body = response == null ? null : response.body();
        if (body == null) {
            throw new IOException("No response body");
        }
        return body.byteStream();
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            // The field is cleared so that a second close does nothing and contentLength then
            // reports -1.
            response = null;
        }
    }

    @Override
    public Downloader copy() {
        return new OkHttpDownloader(client);
    }
}
