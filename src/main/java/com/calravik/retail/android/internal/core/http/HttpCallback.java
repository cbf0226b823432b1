package com.calravik.retail.android.internal.core.http;

import com.calravik.retail.android.internal.util.Observable2;

/**
 * Notifications to responses of an {@link HttpExecutor}.
 */
public interface HttpCallback {

	/**
	 * Invoked by the {@link HttpExecutor} when a successful {@link HttpResponse} arrives.
	 *
	 * @param response the response.
	 */
	void onResponse(HttpResponse response);

	/**
	 * Invoked by the {@link HttpExecutor} when the request failed or the response has a non-success status.
	 *
	 * @param response  the response.
	 * @param exception the exception.
	 */
	void onResult(Observable2<HttpResponse> response, Observable2<Exception> exception);
}
