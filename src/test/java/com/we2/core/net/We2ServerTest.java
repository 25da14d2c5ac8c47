/*
 * Checks how We2Server turns server bodies into results. parseApiError builds an Error whose code
 * and message come from a JSON body, with each cause looked up as a string resource of the same
 * name. parseResponse returns the part of the body under the action's name, or null for an error
 * body or one that is not JSON.
 */
package com.we2.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.we2.core.R;
import com.we2.core.model.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class We2ServerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void parseApiErrorTurnsCausesIntoTheAppStrings() {
		// The cause "loginError" must come back as the text of R.string.loginError.
		Error error = We2Server.parseApiError(context, "{\"code\":401,\"cause\":\"loginError\"}");
		assertEquals(401, error.getCode());
		assertEquals(context.getString(R.string.loginError), error.getMessage());

		// several causes are shown last first; an unknown name adds no text
		error = We2Server.parseApiError(context, "{\"code\":400,\"cause\":\"registerErrorEmptyEmail,noSuchString,registerErrorEmptyCity\"}");
		// For causes "A,unknown,B" the message is B + " ," + "" + " ," + A. The order is reversed,
		// and the unknown name adds empty text between two separators.
		assertEquals(context.getString(R.string.registerErrorEmptyCity) + " , ," + context.getString(R.string.registerErrorEmptyEmail), error.getMessage());

		// A body that is not JSON gives code -300, with the body itself as the message.
		error = We2Server.parseApiError(context, "Service Unavailable");
		assertEquals(-300, error.getCode());
		assertEquals("Service Unavailable", error.getMessage());

		// An empty body gives code 0 and the generic error_api text.
		error = We2Server.parseApiError(context, "");
		assertEquals(0, error.getCode());
		assertEquals(context.getString(R.string.error_api), error.getMessage());
	}

	@Test
	public void parseResponseFindsTheAction() throws Exception {
		assertEquals("5", We2Server.parseResponse(context, "{\"login\":{\"id\":\"5\"}}", "login").getString("id"));
		// an array comes back as the whole response, to be read by the action name
		assertEquals(2, We2Server.parseResponse(context, "{\"getCategories\":[1,2]}", "getCategories").getJSONArray("getCategories").length());
		// An error body has no "login" key, so the result is null rather than an Error.
		assertNull(We2Server.parseResponse(context, "{\"code\":401,\"cause\":\"loginError\"}", "login"));
		assertNull(We2Server.parseResponse(context, "<html>", "login"));
	}
}
