/*
 * Covers two Utils helpers. The first adds a size suffix after the first UUID in an image url. The
 * second writes the distance from a Location to a latitude and longitude as metres or kilometres.
 */
package com.we2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void imageUrlsGetTheSizeSuffixAfterTheUuid() {
		String url = "http://localhost:18080/files/eb1026fa-e521-4c96-906b-0931eeeea4d7.png";
		assertEquals("http://localhost:18080/files/eb1026fa-e521-4c96-906b-0931eeeea4d7_small.png", Utils.getSmallImage(url));
		assertEquals("http://localhost:18080/files/eb1026fa-e521-4c96-906b-0931eeeea4d7_medium.png", Utils.getMediumImage(url));
		// The UUID match also accepts upper case and braces; the suffix goes after the closing
		// brace, before the extension.
		assertEquals("http://x/{EB1026FA-E521-4C96-906B-0931EEEEA4D7}_large.jpg",
				Utils.getLargeImage("http://x/{EB1026FA-E521-4C96-906B-0931EEEEA4D7}.jpg"));
		// only the first uuid; none: unchanged; nothing: null
		assertEquals("/eb1026fa-e521-4c96-906b-0931eeeea4d7_small/eb1026fa-e521-4c96-906b-0931eeeea4d7.png",
				Utils.getSmallImage("/eb1026fa-e521-4c96-906b-0931eeeea4d7/eb1026fa-e521-4c96-906b-0931eeeea4d7.png"));
		assertEquals("http://x/photo.png", Utils.getSmallImage("http://x/photo.png"));
		assertNull(Utils.getSmallImage(""));
		assertNull(Utils.getLargeImage(null));
	}

	@Test
	public void distancesInMetresUnderAKilometreElseKilometres() {
		// Pins the default locale to US so the decimal separator in 1.83 km is a dot under any
		// machine setting.
		Locale.setDefault(Locale.US);
		Location here = new Location("gps");
		here.setLatitude(41.3857);
		here.setLongitude(2.1729);
		// About 284 metres apart, so the result is whole metres; the next pair is about 1.83 km
		// apart, so it is kilometres with two decimals.
		assertEquals("284 m", Utils.getDistance(here, 41.3832, 2.1722));
		assertEquals("1.83 km", Utils.getDistance(here, 41.3784, 2.1925));
		// a target on latitude or longitude 0, or no position: no distance
		assertEquals("", Utils.getDistance(here, 0, 2.1722));
		assertEquals("", Utils.getDistance(here, 41.3832, 0));
		assertEquals("", Utils.getDistance(null, 41.3832, 2.1722));
	}
}
