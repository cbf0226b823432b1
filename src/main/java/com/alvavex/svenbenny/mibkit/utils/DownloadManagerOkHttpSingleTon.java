/*
 * Builds one shared DownloadManager that downloads over an OkHttp client, which stamps a
 * caller-supplied user agent on each request. getInstance creates it on the first call and returns
 * that same object afterwards, so the first call's user agent and context are the ones used.
 * getService hands out the manager.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Logger;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.OkHttpDownloader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManagerOkHttpSingleTon {

	public static DownloadManagerOkHttpSingleTon instance;
	public DownloadManager mDownloadManager;

	public DownloadManagerOkHttpSingleTon(final String userAgent,Context context) {
		OkHttpClient okClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
            @Override public Response intercept(Interceptor.Chain chain) throws IOException {
              Request originalRequest = chain.request();
              // addHeader appends a User-agent header rather than replacing one already on the
              // request.
              Request requestWithUserAgent = originalRequest.newBuilder()
                  .addHeader("User-agent", userAgent)
                  .build();
              return chain.proceed(requestWithUserAgent);
            	}
       		}).build();
		
		mDownloadManager = new DownloadManager.Builder().context(context)
				.downloader(OkHttpDownloader.create(okClient)).threadPoolSize(1)
				.logger(new Logger() {
					@Override
					public void log(String message) {
						// The manager's log messages go to LogUtils at debug level under the tag
						// TAG.
						LogUtils.d("TAG", message);
					}
				}).build();
	}

	public static DownloadManagerOkHttpSingleTon getInstance(final String userAgent,
			Context context) {
		if (instance == null) {
			instance = new DownloadManagerOkHttpSingleTon(userAgent,context);
		}
		
		return instance;
	}

	public DownloadManager getService() {
		return mDownloadManager;
	}

}
