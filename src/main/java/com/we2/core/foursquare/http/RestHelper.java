package com.we2.core.foursquare.http;

import android.util.Log;

import com.we2.core.chat.We2Chat;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps GET requests that return a JSON object. Failures in building the URI, fetching or parsing
 * are logged and come back to the caller as null.
 */
public class RestHelper {
	private static final int STATUS_CODE_OK = 200;

	private static final String TAG = RestHelper.class.getName();

	/**
	 * Executes a GET HTTP Request to the URI built from {@code uri}, {@code endpoint} and {@code params}
	 * and parses the response in a JSONObject.
	 *
	 * @param uri base URL
	 * @param endpoint optional endpoint appended to the base URL
	 * @param params - optional list of alternating names and values as http parameters.
	 * @return a {@link JSONObject} representing the received response
	 */
	public JSONObject get(final String uri, final String endpoint, final String... params) {
		JSONObject result = null;
		try {
			result = get(Utils.buildUri(uri, endpoint, params));
		} catch (IndexOutOfBoundsException ex) {
			Log.e(TAG, "Error building URI", ex);
		}
		return result;
	}

	private JSONObject get(String url) {
		InputStream is = null;
		JSONObject json = null;
		try {
			if(We2Chat.debug){
				Log.v(TAG, "get Opening URL " + url);
			}
			is = getGetInputStream(url);
			// A non-200 status leaves is null. Reading it then throws the NullPointerException
			// caught below, so the method returns null.
			String result = Utils.streamToString(is);
			json = (JSONObject) new JSONTokener(result).nextValue();
		} catch (IOException e) {
			Log.e(TAG, "Error getting response", e);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON", e);
		} catch (NullPointerException nPointer) {
			Log.e(TAG, "Error getting response", nPointer);
		} finally {
			// is is null when the request failed or the status was not 200. The broad catch also
			// covers that case.
			try {
				is.close();
			} catch (Exception e) {
				Log.e(TAG, "Error closing streams", e);
			}
		}

		return json;
	}

	/************************************************************
	 * Helper methods
	 ************************************************************/

	private InputStream getGetInputStream(String url) {
		InputStream is = null;
		try {
			HttpGet request = new HttpGet(url);
			is = getInputStream(request);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Error getting stream", e);
		} catch (IOException e) {
			Log.e(TAG, "Error getting stream", e);
		}
		return is;
	}

	/**
	 * Returns the body stream only for status 200. Any other status yields null.
	 */
	private InputStream getInputStream(HttpUriRequest request) throws IOException {
		InputStream is = null;
		HttpClient httpClient = HttpClientFactory.getClient();
		HttpResponse response = httpClient.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		if(We2Chat.debug){
			Log.v(TAG, "getInputStream" + response.getStatusLine().getStatusCode() + response.getStatusLine().getReasonPhrase());
		}

		switch (statusCode) {
			case STATUS_CODE_OK:
				is = response.getEntity().getContent();
				break;
			default:
				break;
		}
		return is;
	}
}
