/*
 * Performs HTTP requests with HttpURLConnection and delivers the results to an HttpCallback. send
 * posts a RequestRunnable to the main looper, and that runnable hands a RequestTask to TaskRunner.
 * The task's doInBackground performs the blocking request, and its onPostExecute routes the
 * HttpResult to onResponse for a 2xx reply or to onResult otherwise. performRequest does not
 * throw, because connection and I/O exceptions are folded into the HttpResult.
 */
package com.calravik.retail.android.internal.core.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.Observables;
import com.calravik.retail.android.internal.util.StreamUtils;
import com.calravik.retail.android.internal.util.TaskRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class HttpClient implements HttpExecutor {
	/**
	 * Seconds, converted when applied, so 30 becomes 30,000 ms for both the read and connect
	 * timeouts.
	 */
	public final int readTimeout = 30;
	public final int connectTimeout = 30;
	public final String version;
	public final String appName;

	public HttpClient(String version, String appName) {
		this.version = version;
		this.appName = appName;
	}

	public static HttpResult doRequest(HttpClient client, HttpRequest request) {
		return client.performRequest(request);
	}

	private HttpResult performRequest(HttpRequest request) {
		HttpURLConnection connection = null;

		try {
			// If the connection cannot be opened there is nothing to disconnect, so the result is
			// returned before the try that owns the disconnect.
			connection = (HttpURLConnection) request.getUri().toURL().openConnection();
		} catch (IOException e) {
			return new HttpResult(false, Observables.empty(), new MutableObservable<Exception>(e));
		}

		try {
			connection.setRequestMethod(request.getMethod().toString());
			connection.setReadTimeout(1000 * readTimeout);
			connection.setConnectTimeout(1000 * connectTimeout);

			// Set before the request's own headers, so a request header with the same name
			// replaces these.
			connection.setRequestProperty("user-agent", appName + " (" + version + ")");
			connection.setRequestProperty("x-plot-version", version);

			for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			if (!request.getCredentials().isEmpty()) {
				HttpRequest.Credentials credentials = request.getCredentials().get();

				String userpass = credentials.getUsername() + ":" + credentials.getPassword();
				// Standard Basic scheme over username:password in UTF-8; NO_WRAP keeps the encoded
				// value on a single line, as a header requires.
				String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", basicAuth);
			}

			if (!request.getBody().isEmpty()) {
				// Output must be enabled before getOutputStream is called.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-type", "application/json");
				connection.getOutputStream().write(request.getBody().get().getBytes("UTF-8"));
			}

			String method = connection.getRequestMethod();
			String uri = connection.getURL().toString();

			int responseCode = connection.getResponseCode();
			Map<String, List<String>> headers = connection.getHeaderFields();

			InputStream content;
			// Non-2xx replies put their body on the error stream, which may be null, and then the
			// body stays empty.
			if (responseCode >= 200 && responseCode < 300) {
				content = connection.getInputStream();
			} else {
				content = connection.getErrorStream();
			}

			String body = "";
			if (content != null) {
				body = StreamUtils.readString(content);
				content.close();
			}

			HttpResponse res = new HttpResponse(responseCode, body, headers);

			// Each HttpResult built in this method carries either a response or an exception,
			// never both: a reply of any status has data, and only thrown exceptions fill error.
			if (responseCode >= 200 && responseCode < 300) {
				return new HttpResult(true, new MutableObservable<>(res), Observables.empty());
			} else {
				return new HttpResult(false, new MutableObservable<>(res), Observables.empty());
			}
		} catch (Exception e) {
			return new HttpResult(false, Observables.empty(), new MutableObservable<Exception>(e));
		} finally {
			// Runs on every return inside the try once a connection has been opened.
			connection.disconnect();
		}

	}

	@Override
	public final void send(final HttpRequest request, final HttpCallback callback) {
		// The runnable is posted to the main thread rather than run on the caller's thread.
		Looper currentLooper = Looper.getMainLooper();
		Handler handler = new Handler(currentLooper);

		handler.post(new RequestRunnable(this, request, callback, handler, currentLooper));
	}

	public static class RequestRunnable implements Runnable {
		public final HttpClient httpClient;
		public final HttpRequest request;
		public final HttpCallback callback;
		public final Handler handler;
		public final Looper looper;

		public RequestRunnable(HttpClient httpClient, HttpRequest request, HttpCallback callback, Handler handler, Looper looper) {
			this.httpClient = httpClient;
			this.request = request;
			this.callback = callback;
			this.handler = handler;
			this.looper = looper;
		}

		@Override
		public void run() {
			TaskRunner.execute(new RequestTask(this), new Void[0]);
			handler.removeCallbacks(looper.getThread());
		}

		public class RequestTask extends AsyncTask<Void, Void, HttpResult> {
			public final RequestRunnable runnable;

			public RequestTask(RequestRunnable runnable) {
				this.runnable = runnable;
			}

			@Override
			public HttpClient.HttpResult doInBackground(Void... params) {
				// The blocking request runs off the main thread.
				return doRequest(runnable.httpClient, runnable.request);
			}

			@Override
			public void onPostExecute(HttpResult result) {
				// onPostExecute runs on the main thread, so callbacks arrive there; a failed
				// result passes both optional fields so the callback can tell an error reply from
				// a transport exception.
				if (result.success) {
					runnable.callback.onResponse(result.data.get());
				} else {
					runnable.callback.onResult(result.data, result.error);
				}
			}
		}
	}

	/**
	 * Outcome of performRequest, where success is true only for a 2xx status.
	 */
	public static class HttpResult {
		public final boolean success;
		public final Observable2<HttpResponse> data;
		public final Observable2<Exception> error;

		public HttpResult(boolean success, Observable2<HttpResponse> data, Observable2<Exception> error) {
			this.success = success;
			this.data = data;
			this.error = error;
		}
	}
}
