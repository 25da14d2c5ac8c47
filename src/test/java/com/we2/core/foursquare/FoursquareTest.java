/*
 * Runs FoursquareClient, FoursquareApi and ResponseParser against a local server that Host starts,
 * which serves fixed venues and tips around one point. The client calls are asynchronous: each
 * callback appends its list to answers, and the test waits for the count to grow, so the lists sit
 * at indexes 0, 1 and 2 in call order. FoursquareApi returns its lists directly. The parser test
 * builds its JSON inline and needs no server.
 */
package com.we2.core.foursquare;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import com.we2.merchant.Host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against the Foursquare replacement (venues and tips of stubs/backend/foursquare.json). */
@RunWith(RobolectricTestRunner.class)
public class FoursquareTest {

	/**
	 * The point that every request is made around.
	 */
	private static final double LAT = 41.3857, LNG = 2.1729; // Cafè de la Plaça
	/**
	 * Venue ids as the server's fixture gives them.
	 */
	private static final String BAR = "2b33984ad9b56b0b2942d922", CAFE = "4f0a589cff23b7aef4f8849f";

	private final Context context = RuntimeEnvironment.getApplication();

	private static List<String> ids(List<Venue> venues) {
		List<String> ids = new ArrayList<String>();
		for (Venue venue : venues) {
			ids.add(venue.getId());
		}
		return ids;
	}

	@Test
	public void clientFetchesVenuesPlacesWithTheirTipsAndTips() throws Exception {
		Host.awaitServers();
		FoursquareClient client = new FoursquareClient(context);
		Location here = new Location("gps");
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		here.setAccuracy(25.6f);

		final List<List<?>> answers = new ArrayList<List<?>>();
		client.fetchVenues(here, "Bar Rambla", venues -> answers.add(venues), null);
		Host.waitFor("fetchVenues", () -> answers.size() == 1);
		assertEquals(List.of(BAR), ids((List<Venue>) answers.get(0)));

		// Sorting by venue id makes the order fixed, which puts BAR at index 1 of the six places.
		client.fetchExploreVenues(here, null, places -> answers.add(places), new Comparator<ExplorePlace>() {
			public int compare(ExplorePlace a, ExplorePlace b) {
				return a.getVenue().getId().compareTo(b.getVenue().getId());
			}
		});
		Host.waitFor("fetchExploreVenues", () -> answers.size() == 2);
		List<ExplorePlace> places = (List<ExplorePlace>) answers.get(1);
		assertEquals(6, places.size());
		assertEquals(BAR, places.get(1).getVenue().getId());
		for (ExplorePlace place : places) {
			assertEquals(2, place.getTips().size()); // explore gives one tip a place, the tips call all
		}

		client.fetchTipsVenue(CAFE, tips -> answers.add(tips));
		Host.waitFor("fetchTipsVenue", () -> answers.size() == 3);
		List<Tip> tips = (List<Tip>) answers.get(2);
		assertEquals("Busy at lunch, come early for a table on the terrace.", tips.get(0).getText());
		assertEquals("Laia", tips.get(1).getUser().getFirstName());
		assertEquals("https://irs0.4sqi.net/img/user/300x300/3100000_1fe286a1.jpg", tips.get(1).getUser().getPhoto());
	}

	@Test
	public void apiSendsOnlyTheGivenSearchParameters() throws Exception {
		// Waits until the local servers answer, because the api calls below go out immediately.
		Host.awaitServers();
		FoursquareApi api = new FoursquareApi(context);
		// a negative radius or accuracy is left out (the server would refuse it): 1000 m around
		List<String> around = ids(api.fetchVenues(LAT, LNG, -1, null, -1));
		// All six venues fall inside that default area.
		assertEquals(6, around.size());
		// an empty query is not sent
		assertEquals(around, ids(api.fetchVenues(LAT, LNG, -5, "", -1)));
		// a radius of 0 or more is sent, and so is the query
		assertEquals(List.of(CAFE), ids(api.fetchVenues(LAT, LNG, 10, null, 100)));
		assertEquals(List.of(BAR), ids(api.fetchVenues(LAT, LNG, 10, "rambla", 500)));
		// The explore call takes one more trailing argument, 0 here; the query forn matches one
		// place.
		assertEquals(1, api.fetchExploreVenues(LAT, LNG, -1, "forn", -1, 0).size());
	}

	@Test
	public void parserSkipsAMalformedExploreItemAndReadsEveryTip() throws Exception {
		// Three explore items: a has two tips, b has no tips key, and c has an empty tips array.
		JSONObject response = new JSONObject("{\"meta\":{\"code\":200},\"response\":{\"groups\":[{\"items\":["
				+ "{\"venue\":{\"id\":\"a\"},\"tips\":[{\"text\":\"first\",\"user\":{}},{\"text\":\"second\",\"user\":{}}]},"
				+ "{\"venue\":{\"id\":\"b\"}},"
				+ "{\"venue\":{\"id\":\"c\"},\"tips\":[]}]}]}}");
		List<ExplorePlace> places = ResponseParser.getExploreVenuesResponseList(response);
		// b is skipped as malformed, while c's empty tips array is accepted, so two places remain.
		assertEquals(2, places.size());
		assertEquals("a", places.get(0).getVenue().getId());
		// Every tip of an item is read, not just the first.
		assertEquals("second", places.get(0).getTips().get(1).getText());
		assertEquals("c", places.get(1).getVenue().getId());

		// an error answer (meta code other than 200) gives no places
		assertEquals(0, ResponseParser.getExploreVenuesResponseList(new JSONObject(
				"{\"meta\":{\"code\":400,\"errorType\":\"param_error\"},\"response\":{}}")).size());
	}
}
