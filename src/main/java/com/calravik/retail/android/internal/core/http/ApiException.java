/*
 * Unchecked exception for API failures, whose message can be built from an optional API message
 * and an optional API code.
 */
package com.calravik.retail.android.internal.core.http;

import com.calravik.retail.android.internal.util.Observable2;


public class ApiException extends RuntimeException {
	public ApiException() {
	}

	public ApiException(String m) {
		super(m);
	}

	public ApiException(Observable2<String> apiMessage, Observable2<String> apiCode) {
		this(buildMessage(apiMessage, apiCode));

	}

	/**
	 * Missing parts fall back to placeholders, so an empty message with code "42" gives "No
	 * message<42>".
	 */
	public static String buildMessage(Observable2<String> apiMessage, Observable2<String> apiCode) {

		return (!apiMessage.isEmpty() ? apiMessage.get() : "No message") + "<"
				+ (!apiCode.isEmpty() ? apiCode.get() : "Unknown") + ">";

	}
}
