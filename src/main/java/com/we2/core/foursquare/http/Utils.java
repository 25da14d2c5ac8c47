/*
 * Static helpers for the HTTP layer. streamToString reads a response body into one string.
 * buildUri joins a base URL, an optional endpoint and URL-encoded query pairs. buildEntity turns
 * the same alternating name/value arguments into a UTF-8 form body.
 */
package com.we2.core.foursquare.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

final class Utils {

	private Utils() {
		/* Empty for utility classes */
	}

	/**
	 * Reads line by line with the platform default charset. readLine drops line terminators, so
	 * "{\n\"a\":1}" comes back as "{\"a\":1}".
	 */
	protected static String streamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(is);
			reader = new BufferedReader(isr);
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally
		{
			try {
				reader.close();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
			try {
				isr.close();
			}  catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * params alternate name, value, name, value. An odd count makes params[i+1] run past the end,
	 * and that error is rethrown with a clearer message. With no params the result is null, not an
	 * empty entity.
	 */
	protected static HttpEntity buildEntity(String... params) throws IndexOutOfBoundsException {
		UrlEncodedFormEntity entity = null;
		if (params.length > 0) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			try {
				for (int i =0; i < params.length; i += 2)
					nvps.add(new BasicNameValuePair(params[i], params[i+1]));

				entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			} catch (IndexOutOfBoundsException ex) {
				throw new IndexOutOfBoundsException("params.length must be even");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	protected static String buildUri(String baseUri, String endpoint, String... params)
					throws IndexOutOfBoundsException {
		StringBuilder builder = new StringBuilder();
		builder.append(baseUri);
		if(endpoint != null && endpoint.length() > 0){
			builder.append('/');
			builder.append(endpoint);
		}

		if (params.length > 0) {
			builder.append('?');
			try {
				for (int i = 0; i < params.length; i += 2) {
					builder.append(URLEncoder.encode(params[i], "UTF-8"));
					builder.append('=');
					builder.append(URLEncoder.encode(params[i + 1], "UTF-8"));

			  		// With 4 params, '&' follows the pair at i=0 (4 > 2) but not the one at i=2 (4
			  		// > 4 is false).
			  		if (params.length > i + 2) {
			    		builder.append('&');
					}
				}
			}  catch (IndexOutOfBoundsException ex) {
				throw new IndexOutOfBoundsException("params.length must be even");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}

	protected static String buildUri(String baseUri, String endpoint)
					throws IndexOutOfBoundsException {
		return buildUri(baseUri, endpoint, new String[]{});
	}
}
