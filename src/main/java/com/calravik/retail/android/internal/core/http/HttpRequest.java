/*
 * Value holder for one HTTP call: target URI, method, extra headers, and an optional body and
 * optional credentials, which HttpClient turns into a connection. Equality and hashing cover all
 * five fields and tolerate nulls, so requests built from equal values compare equal.
 */
package com.calravik.retail.android.internal.core.http;

import com.calravik.retail.android.internal.util.Observable2;

import java.net.URI;
import java.util.Map;

/**
 * An http request.
 */
public final class HttpRequest {
	public final HttpMethod method;
	public final URI uri;
	public final Map<String, String> headers;
	/**
	 * When empty, no body is written; a present body is sent by HttpClient as UTF-8 JSON.
	 */
	public final Observable2<String> body;
	/**
	 * When empty, no Authorization header is sent.
	 */
	public final Observable2<Credentials> credentials;

	public HttpRequest(URI uri, HttpMethod method, Observable2<Credentials> credentials, Map<String, String> headers, Observable2<String> body) {
		this.uri = uri;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.credentials = credentials;
	}

	public URI getUri() {
		return uri;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Observable2<String> getBody() {
		return body;
	}

	public Observable2<Credentials> getCredentials() {
		return credentials;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HttpRequest that = (HttpRequest) o;

		if (body != null ? !body.equals(that.body) : that.body != null) return false;
		if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null) return false;
		if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
		if (method != that.method) return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same fields as equals with the usual multiplier of 31, so equal requests
		// have equal hashes.
		int result = uri != null ? uri.hashCode() : 0;
		result = 31 * result + (method != null ? method.hashCode() : 0);
		result = 31 * result + (headers != null ? headers.hashCode() : 0);
		result = 31 * result + (body != null ? body.hashCode() : 0);
		result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
		return result;
	}

	/**
	 * Username and password for Basic authentication; the constructor rejects a null password.
	 */
	public static class Credentials {
		public final String username;
		public final String password;

		public Credentials(String username, String password) {
			if (password == null) {
				throw new NullPointerException("password");
			}

			this.username = username;
			this.password = password;
		}

		public final String getUsername() {
			return username;
		}

		public final String getPassword() {
			return password;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Credentials creds = (Credentials) o;

			if (!password.equals(creds.password)) return false;
			if (!username.equals(creds.username)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Username first, then password, matching the fields compared in equals.
			int result = username.hashCode();
			result = 31 * result + password.hashCode();
			return result;
		}
	}

	/**
	 * HTTP methods to be used in an {@link HttpRequest}.
	 */
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}
}
