/*
 * Checks We2Server's three Facebook graph calls against the active Session built from a given JSON
 * user. Each call reports through Answer's OperationListener side: code 0 with the graph object on
 * success, and code 1 with no object once the session is closed. tearDown clears the active
 * session so it does not reach the next test.
 */
package com.we2.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * We2Server's Facebook graph calls, with a session the caller opened on the Facebook stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	/**
	 * which selects the call: 0 user info, 1 interests, 2 friends. Interests and friends ask for
	 * user id "1001", the id in the JSON user.
	 */
	private Answer<Object> call(String what, int which) {
		Answer<Object> answer = new Answer<Object>();
		if (which == 0) {
			We2Server.getFBIUserInfo(context, answer);
		} else if (which == 1) {
			We2Server.getFBInterests(context, "1001", answer);
		} else {
			We2Server.getMyFBFriends(context, "1001", answer);
		}
		return answer.await(what);
	}

	@Test
	public void graphCallsAnswerFromTheOpenSession() throws Exception {
		JSONObject me = new JSONObject("{\"id\":\"1001\",\"name\":\"Ann Smith\","
				+ "\"friends\":{\"data\":[{\"id\":\"2002\",\"name\":\"Bob\"},{\"id\":\"3003\",\"name\":\"Carla\"}]},"
				+ "\"likes\":{\"data\":[{\"page_id\":\"77\",\"name\":\"Coffee\"}]}}");
		// This Session constructor takes the user's graph directly, so the calls read name, likes
		// and friends from it.
		Session session = new Session(context, me);
		Session.setActiveSession(session);

		Answer<Object> user = call("getFBIUserInfo", 0);
		assertEquals(0, user.code);
		assertEquals("Ann Smith", ((GraphUser) user.object).getName());

		Answer<Object> interests = call("getFBInterests", 1);
		assertEquals(0, interests.code);
		JSONArray pages = ((GraphObject) interests.object).getInnerJSONObject().getJSONArray("data");
		assertEquals("Coffee", pages.getJSONObject(0).getString("name"));

		Answer<Object> friends = call("getMyFBFriends", 2);
		assertEquals(0, friends.code);
		// Friends are reshaped into uid and photo entries, with the photo set to the graph picture
		// URL (type=large) for each id. The escaped slashes come from JSONArray.toString.
		assertEquals("[{\"uid\":\"2002\",\"photo\":\"https:\\/\\/graph.facebook.com\\/2002\\/picture?type=large\"},"
				+ "{\"uid\":\"3003\",\"photo\":\"https:\\/\\/graph.facebook.com\\/3003\\/picture?type=large\"}]",
				friends.object.toString());

		// once the session is closed, the calls report failure
		session.close();
		// The same active session is closed, not cleared, so all three calls take the failure
		// path.
		Answer<Object> closed = call("getFBIUserInfo closed", 0);
		assertEquals(1, closed.code);
		// A failure carries no result object.
		assertNull(closed.object);
		assertEquals(1, call("getFBInterests closed", 1).code);
		assertEquals(1, call("getMyFBFriends closed", 2).code);
	}
}
