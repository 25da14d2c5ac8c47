/*
 * Hands a caller one device location through a callback. It uses the passive provider's last known
 * fix when there is one, and otherwise asks the GPS and network providers for a single update
 * each. The manager and listener sit in static fields, so every call shares them. The first fix to
 * arrive delivers the result, unregisters the listener and clears both fields. The time elapsed
 * since the call is logged with each fix.
 */
package com.we2.core.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.we2.ln.Ln;

import java.util.Date;
import java.util.List;

public class We2Location {

	/*
	 * Members
	 */
	private static LocationManager			locationManager;
	private static LocationListener			locationListener;

	/**
	 * Callback when location is obtained
	 * 
	 * @see We2Location#getLocation(Context, OnWe2Location)
	 */
	public interface OnWe2Location {
		void onWe2LocationRetrieved(Location location);
	}

	/**
	 * Retrieves the gps data according your permissions
	 * 
	 * @see com.we2.core.gps.We2Location.OnWe2Location
	 * 
	 * @param context
	 * @param onWe2Location
	 *            callback when location has been retrieved
	 */
	public static void getLocation(Context context, final OnWe2Location onWe2Location) {
		// Start time for the millisecond figure in the logs, read later by the listener below.
		final long startTime = new Date().getTime();

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A cached fix answers at once, and no listener is registered in that case.
		final Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (location != null) {
			final long ms = new Date().getTime() - startTime;
			Ln.d("onLocationChanged: provider %s, Accuracy: %s, in %sms", location.getProvider(), location.getAccuracy(), ms);
			onWe2Location.onWe2LocationRetrieved(location);
		} else {

			locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Ln.d("onStatusChanged: provider: %s, status: %s", provider, status);
				}

				@Override
				public void onProviderEnabled(String provider) {
					Ln.d("onProviderEnabled provider=%s", provider);
				}

				@Override
				public void onProviderDisabled(String provider) {
					Ln.d("onProviderDisabled provider=%s", provider);
				}

				@Override
				public void onLocationChanged(Location location) {
					if (location == null) {
						Ln.e("onLocationChanged error location is null");
						return;
					}

					long ms = new Date().getTime() - startTime;
					Ln.d("onLocationChanged: provider %s, Accuracy: %s, in %sms", location.getProvider(), location.getAccuracy(), ms);
					onWe2Location.onWe2LocationRetrieved(location);
					if (locationManager != null) {
						// removeUpdates drops this listener for every provider. Whichever of GPS
						// or network answers first wins, and the other provider's single update is
						// not delivered.
						locationManager.removeUpdates(this);
					}

					removeLocationListeners();
				}
			};

			/*
			 * Setup Providers Listener
			 */
			List<String> providers = locationManager.getAllProviders();
			// If neither GPS nor network is listed, no update is requested and
			// onWe2LocationRetrieved is never called.
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
			}

			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
			}
		}
	}

	private static void removeLocationListeners() {

		/*
		 * Remove Location Updates
		 */
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}

		/*
		 * Clear Variables
		 */
		locationManager = null;
		locationListener = null;
	}

}
