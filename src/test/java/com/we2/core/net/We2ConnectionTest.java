/*
 * Checks that We2Connection.getServerUrl takes its url from the string array that matches the
 * static We2Configuration.serverMode, indexed by the function's position. It also checks what
 * comes back without a context, and that an unknown mode throws.
 */
package com.we2.core.net;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.we2.core.R;
import com.we2.core.We2Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class We2ConnectionTest {

	@After
	public void tearDown() {
		// serverMode is static, so it is set back to 2 here or the next test would inherit the
		// last mode used below.
		We2Configuration.serverMode = 2;
	}

	@Test
	public void serverUrlComesFromTheArrayOfTheServerMode() {
		Context context = RuntimeEnvironment.getApplication();
		// a device on no Wi-Fi network (develop mode asks for the access point)
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		// Each pair is a server mode and the array resource it must read from. Modes 0 to 3 and 9
		// are covered.
		int[][] arrays = { { 0, R.array.developURLS }, { 1, R.array.demoURLS }, { 2, R.array.productionURLS },
				{ 3, R.array.developInDaHouseURLS }, { 9, R.array.pdevelopURLS } };
		for (int[] mode : arrays) {
			We2Configuration.serverMode = mode[0];
			String[] urls = context.getResources().getStringArray(mode[1]);
			// PEOPLE must give element 0 of the mode's array, and ACCESS_CONTROLLER element 8.
			assertEquals(urls[0], We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.PEOPLE));
			assertEquals(urls[8], We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.ACCESS_CONTROLLER));
		}
		// The loop ends with serverMode 9, so these raw positions 1 and 7 are read from
		// pdevelopURLS.
		assertEquals("http://localhost:18080/business", We2Connection.getServerUrl(context, 1));
		assertEquals("localhost", We2Connection.getServerUrl(context, 7));
		// without a context there is no url; an unknown mode has no array
		assertEquals("", We2Connection.getServerUrl(null, 1));
		// If the call below returns instead of throwing NullPointerException, the AssertionError
		// is thrown; the catch does not take it, so the test fails.
		We2Configuration.serverMode = 5;
		try {
			We2Connection.getServerUrl(context, 1);
			throw new AssertionError("mode 5 has an url");
		} catch (NullPointerException expected) {
		}
	}
}
