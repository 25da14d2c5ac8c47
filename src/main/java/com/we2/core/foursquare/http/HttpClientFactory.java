package com.we2.core.foursquare.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gives the HTTP client the Foursquare requests run on.
 */
public final class HttpClientFactory {

	private HttpClientFactory() {
		/* Empty for utility classes */
	}

	public static HttpClient getClient() {
		return new DefaultHttpClient();
	}
}
