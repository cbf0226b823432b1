package com.calravik.retail.android.internal.core.http;

/**
 * Asynchronous: the outcome arrives only through the callback.
 */
public interface HttpExecutor {

	/**
	 * Executes a {@link HttpRequest}.
	 *
	 * @param request  the request to execute.
	 * @param callback callback for the server response.
	 */
	void send(HttpRequest request, HttpCallback callback);
}
