/*
 * Drives Customer.getMyCustomers through a SpiceManager whose execute answers synchronously, so
 * the callback has run by the time the call returns. The answer field records whichever
 * CustomerActions method fired, and error() reads it back as an Error. Codes checked are -100 for
 * a null context, -400 for a null SpiceManager, -500 with no saved main user, -300 for a request
 * failure carrying its message, and the server's own code with a localized message for a refused
 * request.
 */
package com.we2.core.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.R;
import com.we2.core.We2CoreApp;
import com.we2.core.services.We2SpiceService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Object answer;

	private final Customer.CustomerActions actions = new Customer.CustomerActions() {
		@Override
		public void onApiError(Error error) {
			answer = error;
		}

		@Override
		public void getMyCustomers(Customer customer) {
			answer = customer;
		}
	};

	/** A SpiceManager that answers each request at once with this body, or fails it for null. */
	private static SpiceManager answering(final String body) {
		// Overriding execute bypasses the service. The unchecked cast holds because getMyCustomers
		// is only answered with a String body here.
		return new SpiceManager(We2SpiceService.class) {
			@Override
			@SuppressWarnings("unchecked")
			public <T> void execute(SpiceRequest<T> request, RequestListener<T> listener) {
				// A null body takes the failure path with the message "no network", which the -300
				// case expects as the Error's message.
				if (body == null) {
					listener.onRequestFailure(new SpiceException("no network"));
				} else {
					((RequestListener<String>) listener).onRequestSuccess(body);
				}
			}
		};
	}

	private Error error(SpiceManager spiceManager, Context context) {
		// Reset first, so a call that fires no callback returns null instead of an earlier result.
		answer = null;
		Customer.getMyCustomers(spiceManager, context, actions);
		return (Error) answer;
	}

	@Test
	public void argumentErrorsFailuresAndMalformedEntries() throws Exception {
		assertEquals(-100, error(answering("{}"), null).getCode());
		assertEquals(-400, error(null, context).getCode());
		// no main user
		assertEquals(-500, error(answering("{}"), context).getCode());

		// Saving a main user with a session token gets past the -500 check, so the later cases
		// reach the request itself.
		We2CoreApp.saveMainUser(context, new User(new JSONObject("{\"id\":\"5\",\"merchant_id\":\"3\",\"session_token\":\"t\"}")));
		Error failure = error(answering(null), context);
		assertEquals(-300, failure.getCode());
		assertEquals("no network", failure.getMessage());
		Error refused = error(answering("{\"code\":401,\"cause\":\"errorInvalidSession\"}"), context);
		assertEquals(401, refused.getCode());
		// The cause string in the body is resolved to the string resource of the same name.
		assertEquals(context.getString(R.string.errorInvalidSession), refused.getMessage());

		// entries that are not users are skipped
		Customer.getMyCustomers(answering("{\"getMyCustomers\":{\"connected\":[{\"id\":\"a\",\"nickname\":\"Ann\"},\"junk\",7,null,"
				+ "[],{\"id\":\"b\",\"nickname\":\"Bob\"}],\"disconnected\":[\"junk\"]}}"), context, actions);
		// Of the six connected entries, only the two objects with id and nickname survive; the
		// string, number, null and nested array are dropped. disconnected holds only a string, so
		// it ends up empty.
		Customer customers = (Customer) answer;
		assertEquals(2, customers.getConnected().size());
		assertEquals("Ann", customers.getConnected().get(0).getNickname());
		assertEquals("Bob", customers.getConnected().get(1).getNickname());
		assertEquals(0, customers.getDisconnected().size());
		// as JSON text, the lists are arrays of the users
		JSONObject json = new JSONObject(customers.toJson().toString());
		// Reparsing toJson's text checks the serialized form as well as the in-memory lists.
		assertEquals("Bob", json.getJSONArray("connected").getJSONObject(1).getString("nickname"));
		assertEquals(0, json.getJSONArray("disconnected").length());
	}
}
