/*
 * Holds the status code, body text and header map of one reply; HttpClient sets the body to an
 * empty string when the server sends none.
 */
package com.calravik.retail.android.internal.core.http;

import java.util.List;
import java.util.Map;

/**
 * An http response.
 */
public final class HttpResponse {
	public final int statusCode;
	public final String body;
	public final Map<String, List<String>> headers;

	public HttpResponse(int statusCode, String body, Map<String, List<String>> headers) {
		this.statusCode = statusCode;
		this.body = body;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

}
