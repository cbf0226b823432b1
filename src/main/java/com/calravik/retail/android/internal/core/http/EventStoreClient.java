/*
 * Sends batches of events to the server with an authenticated PUT, either storing them alone or
 * storing them and loading configuration in one call. Each public method turns the events into
 * records with a relative age, serializes a request to JSON, and builds an HttpRequest whose
 * basic-auth password is the web value. It hands that request to the HttpExecutor with an
 * anonymous HttpCallback. That callback turns the server reply into either a success call carrying
 * the original event set or an onFailure call with the exception. An empty web value skips the
 * network and reports success at once.
 */
package com.calravik.retail.android.internal.core.http;

import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.DeviceInfo;
import com.calravik.retail.android.internal.core.EventStore;
import com.calravik.retail.android.internal.core.http.json.JsonSerializer;
import com.calravik.retail.android.internal.core.http.json.ParseException;
import com.calravik.retail.android.internal.core.http.json.ResponseParser;
import com.calravik.retail.android.internal.model.Event2;
import com.calravik.retail.android.internal.model.EventContext;
import com.calravik.retail.android.internal.model.request.EventData;
import com.calravik.retail.android.internal.model.request.StoreEventsAndLoadNotificationsRequest;
import com.calravik.retail.android.internal.model.request.StoreEventsRequest;
import com.calravik.retail.android.internal.settings.ConfigSnapshot;
import com.calravik.retail.android.internal.settings.CredentialState;
import com.calravik.retail.android.internal.settings.TypedCredentialState;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.Observables;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventStoreClient implements EventStore {

	public final HttpExecutor executor;
	public final Clock clock;
	public final DeviceInfo deviceInfo;
	public final String baseUrl;
	/**
	 * Always empty, so this client adds no request headers of its own; the extraHeaders arguments
	 * are passed into the JSON request body instead.
	 */
	public final Map<String, String> headers = Collections.emptyMap();

	public EventStoreClient(HttpExecutor executor, Clock clock, DeviceInfo deviceInfo, String baseUrl) {
		this.executor = executor;
		this.clock = clock;
		this.deviceInfo = deviceInfo;
		this.baseUrl = baseUrl;
	}

	/**
	 * The web value becomes the password with an empty username, which HttpClient sends as a Basic
	 * Authorization header.
	 */
	public static HttpRequest.Credentials basicAuth(String web) {
		return new HttpRequest.Credentials("", web);
	}

	/**
	 * Age is measured against one clock reading, so every event in the batch shares the same
	 * reference time.
	 */
	private List<EventData> convertEvents(Set<Event2> events) {
		List<EventData> converted = new ArrayList<EventData>(events.size());
		long now = clock.now().getTime();
		for (Event2 e : events) {
			long delta = now - e.getTimestamp().getTime();
			// Whole seconds, truncated: a timestamp 2,500 ms before now yields 2, and a timestamp
			// after now yields a negative age.
			int seconds = (int) (delta / 1000);

			converted.add(new EventData(
					e.getName(),
					e.getData(),
					seconds,
					e.getContext()));
		}
		return converted;
	}

	@Override
	public final void storeEventsAndLoadNotifications(final Set<Event2> events, EventContext context, float minAccuracy, Observable2<Long> lastSyncTime,
												Observable2<String> sessionId, Observable2<Boolean> inBackground, Map<String, String> extraHeaders,
												final StoreAndLoadCallback callback, Observable2<String> web,
												boolean hasUserAgreedToLocationServices) {

		// Without a web value there is nothing to authenticate with, so the events are reported as
		// stored with empty configuration and no request is made.
		if (web.isEmpty()) {
			callback.onSuccess(events, new ArrayList<>(), Observables.empty(), Observables.empty(),
					Observables.empty(), Observables.empty(), Observables.empty(), Observables.empty(), Observables
							.empty(), web);
			return;
		}

		try {
			URI uri = new URI(baseUrl + "/storeEventsAndLoadNotifications");

			List<EventData> converted = convertEvents(events);
			List<String> requestTypes;
			if (hasUserAgreedToLocationServices) {
				// Copied before adding so the shared default list is not modified; without
				// location consent the defaults are sent unchanged.
				requestTypes = new ArrayList<>(StoreEventsAndLoadNotificationsRequest.defaultTypes);
				requestTypes.add("beacon");
			} else {
				requestTypes = StoreEventsAndLoadNotificationsRequest.defaultTypes;
			}
			StoreEventsAndLoadNotificationsRequest syncAndStore = new StoreEventsAndLoadNotificationsRequest(deviceInfo.getDeviceId(), converted,
					context, minAccuracy, lastSyncTime, sessionId, inBackground, extraHeaders, requestTypes);

			String body = JsonSerializer.serialize(syncAndStore);

			HttpRequest req = new HttpRequest(
					uri, HttpRequest.HttpMethod.PUT, new MutableObservable<>(basicAuth(web.get())),
					headers,
					new MutableObservable<>(body));

			HttpCallback htc = new HttpCallback() {
				@Override
				public void onResponse(HttpResponse resp) {
					try {
						// A 2xx reply is parsed as a typed state; an invalid state becomes an
						// ApiException, and any parse, cast or callback exception lands in
						// onFailure.
						TypedCredentialState ts = ResponseParser.parseTypedCredentialState(resp.getBody(), ResponseParser.responseType);

						if (!ts.isValid()) {
							throw new ApiException(ts.getMessage(), ts.getCode());
						}

						// The value is expected to hold a ConfigSnapshot; any other type throws
						// ClassCastException, which the catch below reports.
						ConfigSnapshot ss = (ConfigSnapshot) ts.getValue().get();

						callback.onSuccess(events, ss.getGeofences(), ss.getMaxRetries(), ss.getBeacons(), ss.getLastUpdateTime(),
										   ss.getToken(), ss.getBatchSize(), ss.getIntervalSeconds(), ss.getEnabled(), web);
					} catch (Exception c) {
						callback.onFailure(c);
					}
				}

				@Override
				public void onResult(Observable2<HttpResponse> error, Observable2<Exception> exception) {

					try {
						// No response means the request itself failed, so the transport exception
						// is rethrown into the catch below.
						if (error.isEmpty()) {
							throw exception.get();
						} else {
							// A non-JSON error body falls back to the raw body and the status
							// code, so body "down" with status 503 gives the message "down<503>".
							String body = error.get().getBody();
							try {
								// A JSON error body is read as a credential state, and its two
								// fields become the exception's message and code.
								CredentialState credentialState = ResponseParser.parseCredentialState(body);
								throw new ApiException(credentialState.getAccessToken(), credentialState.getRefreshToken());
							} catch (ParseException e) {
								//If we don't get a valid json response we just show the raw body
								throw new ApiException(new MutableObservable<>(body),
										new MutableObservable<>(Integer.toString(error.get().getStatusCode())));
							}
						}
					} catch (Exception e) {
						callback.onFailure(e);
					}

				}
			};

			executor.send(req, htc);

		} catch (URISyntaxException e) {
			// Only a malformed base URL reaches here, and it goes to the same failure callback as
			// network errors.
			callback.onFailure(e);
		}
	}

	@Override
	public final void storeEvents(final Set<Event2> events,
							Observable2<String> sessionId,
							Observable2<Boolean> inBackground,
							Map<String, String> extraHeaders,
							final StoreCallback callback,
							Observable2<String> web) {
		// Same shortcut as the combined call: no web value means success without a request.
		if (web.isEmpty()) {
			callback.onSuccess(events);
			return;
		}

		try {
			URI uri = new URI(baseUrl + "/storeEvents");

			List<EventData> converted = convertEvents(events);

			StoreEventsRequest se = new StoreEventsRequest(deviceInfo.getDeviceId(), converted, sessionId, inBackground, extraHeaders);

			String body = JsonSerializer.serialize(se);

			HttpRequest req = new HttpRequest(
					uri, HttpRequest.HttpMethod.PUT, new MutableObservable<>(basicAuth(web.get())),
					headers,
					new MutableObservable<>(body));

			HttpCallback htc = new HttpCallback() {
				@Override
				public void onResponse(HttpResponse resp) {
					try {
						CredentialState cs = ResponseParser.parseCredentialState(resp.getBody());
						// Success is reported only when the parsed state is valid; otherwise its
						// fields become an ApiException.
						if (cs.getValid()) {
							callback.onSuccess(events);
						} else {
							throw new ApiException(cs.getAccessToken(), cs.getRefreshToken());
						}
					} catch (Exception c) {
						callback.onFailure(c);
					}
				}

				@Override
				public void onResult(Observable2<HttpResponse> error, Observable2<Exception> exception) {
					try {
						// Unlike the combined call, there is no raw-body fallback here, and the
						// error body goes straight to the credential-state parser.
						if (error.isEmpty()) {
							throw exception.get();
						} else {
							String body = error.get().getBody();
							CredentialState credentialState = ResponseParser.parseCredentialState(body);
							throw new ApiException(credentialState.getAccessToken(), credentialState.getRefreshToken());
						}
					} catch (Exception c) {
						callback.onFailure(c);
					}
				}

			};

			executor.send(req, htc);
		} catch (URISyntaxException e) {
			callback.onFailure(e);
		}
	}
}
