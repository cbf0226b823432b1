/*
 * Shows a PDF from a URL in a WebView through the bundled pdf.js viewer page, first saving it to a
 * given directory unless a file of that name already exists there. The file name is the URL's last
 * path segment. OkHttp fetches the body on its worker thread, Okio writes it to disk, and
 * PdfViewerTask then loads the viewer on the main thread. A failed request shows a toast instead.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.R;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class AlvaVexDownloadFileUtils {

	public static AlvaVexDownloadFileUtils instance = null;
	/**
	 * The local file path is appended unencoded as the viewer's file query parameter.
	 */
	private static final String URL = "file:///android_asset/pdfjs/web/viewer.html?file=";

	public static AlvaVexDownloadFileUtils getInstance() {
		if (instance == null) {
			instance = new AlvaVexDownloadFileUtils();
		}
		return instance;
	}

	public void downloadFile(String urlForDownload,
			final String saveToDirectory, final WebView webView) {
		if (urlForDownload == null || saveToDirectory == null
				|| webView == null)
			return;
		Uri uri = Uri.parse(urlForDownload);
		if (uri == null) {
			return;
		}
		String fullName = uri.getPath();
		int index = fullName.lastIndexOf('/');
		if (index != -1) {
			fullName = fullName.substring(index + 1);
		}

		File directory = new File(saveToDirectory + "/" + fullName);
		// An existing file counts as already downloaded and is shown without any request.
		if (directory.exists()) {
			webView.loadUrl(URL + directory.getAbsolutePath());
			return;
		}
		try {

			Request request = new Request.Builder().url(urlForDownload).build();
			OkHttpClient client = new OkHttpClient();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// Shown on the main thread, with the message the download screen shows for a failed load.
					webView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(webView.getContext(), R.string.pdf_error_loading, Toast.LENGTH_LONG).show();
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					BufferedSink sink = null;
					try {
						sink = Okio.buffer(Okio.sink(directory));
						sink.writeAll(response.body().source());
						// Nulling sink after closing stops the catch block from closing it twice.
						sink.close();
						sink = null;
					} catch (IOException e) {
						if (sink != null) {
							try {
								sink.close();
							} catch (IOException ignored) {
							}
						}
						// Deletes the partial file so a later call does not take it for a finished
						// download.
						directory.delete();
						throw e;
					} finally {
						response.body().close();
					}

					new PdfViewerTask(directory.getAbsolutePath(), webView).execute();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does no real background work; it only makes onPostExecute load the viewer on the main
	 * thread.
	 */
	public static class PdfViewerTask extends AsyncTask<Void, Void, String> {
		public String filePath;
		public WebView webView;

		public PdfViewerTask(String filePath, WebView webView) {
			this.filePath = filePath;
			this.webView = webView;
		}

		@Override
		public String doInBackground(Void... voids) {
			return filePath;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			webView.loadUrl(URL + filePath);
		}
	}

}
