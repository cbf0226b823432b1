/*
 * With @Streaming the body is read from the network as it is consumed, so the caller has to read
 * and close the ResponseBody.
 */
package com.alvavex.svenbenny.mibkit.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service that fetches a file by its URL (relative to the base URL, or absolute) and
 * streams the body instead of holding it in memory.
 */
public interface DownloadInterface {

    @Streaming
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);
}
