/*
 * Checks that We2Location.getLocation answers exactly once. A cached passive fix answers
 * synchronously and no listener is registered. Otherwise one listener is registered on both the
 * GPS and network providers, the first fix delivered through the main looper becomes the only
 * answer, and both registrations are then removed. Each test collects callback results in answers
 * and inspects the shadow location manager.
 */
package com.we2.core.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class We2LocationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the application's LocationManager lets the tests seed last-known fixes, read
	 * the registered listeners and push simulated fixes.
	 */
	private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	private final List<Location> answers = new ArrayList<Location>();

	/**
	 * Only the latitude varies between fixes. The time is set from the current clock so each fix
	 * carries a recent timestamp.
	 */
	private static Location fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(2.17);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void aCachedPassiveFixAnswersAtOnce() {
		Location cached = fix(LocationManager.PASSIVE_PROVIDER, 41.38);
		// Only the passive provider is seeded. The answer is already there when getLocation
		// returns, so no looper step is needed.
		locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, cached);
		We2Location.getLocation(context, location -> answers.add(location));
		assertEquals(1, answers.size());
		assertEquals(41.38, answers.get(0).getLatitude(), 0);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void elseTheFirstGpsOrNetworkFixAnswersAndTheListenersGo() {
		We2Location.getLocation(context, location -> answers.add(location));
		assertEquals(0, answers.size());
		// A single listener object serves both providers, which is why the same instance is
		// expected on both lists.
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertSame(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0),
				locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).get(0));

		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.1));
		// Idling the main looper delivers the simulated fix. The network fix at 40.1 arrives
		// first, so the later GPS fix at 40.2 must not produce a second answer.
		shadowOf(Looper.getMainLooper()).idle();
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		assertEquals(40.1, answers.get(0).getLatitude(), 0);
		// An empty listener list after the first answer shows that both provider registrations
		// were dropped.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}
}
