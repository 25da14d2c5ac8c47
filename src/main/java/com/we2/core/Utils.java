/*
 * Static helpers for distance and byte-size text, MD5 and Base64 encoding, Wi-Fi MAC lookup,
 * connectivity checks, month or year labels, size-suffixed image URLs and screen size. Both MAC
 * methods fall back to getMacFromArpCache with the DHCP gateway IP and share the same
 * normalization. isWe2_0Connected builds on the access-point version. All three image URL helpers
 * go through parseImageUrl, each with its own suffix.
 */
package com.we2.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Display;

import com.we2.ln.Ln;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * An all-zero address counts as missing and triggers the ARP-cache fallback.
	 */
	private static final String MAC_EMPTY_DEFAULT = "00:00:00:00:00:00";
	private static final String LARGE_IMAGE = "_large";
	private static final String MEDIUM_IMAGE = "_medium";
	private static final String SMALL_IMAGE = "_small";
	//Standard uuid string format, optional {} beginning and ending :)
	private static final String UUID_PATTERN = "\\{?\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}\\}?"; 

	/**
	 * A null location, or a target latitude or longitude of exactly 0, gives an empty string.
	 * Below 1000 m the distance is rounded to whole metres, e.g. 850.4 gives "850 m"; from 1000 m
	 * up it is shown in km with two decimals, e.g. 1500 gives "1.50 km". String.format uses the
	 * default locale, so the decimal separator can vary.
	 */
	public static String getDistance(Location currentLocation,
																		double latitudeTarget, double longitudeTarget) {
		String distanceF = "";

		float[] distance = new float[1];
		if (currentLocation != null && latitudeTarget != 0
						&& longitudeTarget != 0) {

			Location.distanceBetween(currentLocation.getLatitude(),
							currentLocation.getLongitude(), latitudeTarget,
							longitudeTarget, distance);

			if (distance[0] < 1000) {
				distanceF = String.format("%.0f", distance[0]) + " m";
			} else {
				// convert to km
				distanceF = String.format("%.2f", (distance[0] / 1000.0)) + " km";
			}
		}
		return distanceF;
	}

	/**
	 * Returns the 32-character lower-case hex digest of the UTF-8 bytes of s.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (byte aMessageDigest : messageDigest) {
				int h = aMessageDigest & 0xFF;
				// Integer.toHexString drops leading zeros, so values below 16 get a '0' first;
				// e.g. 0x0A becomes "0a" rather than "a".
				if (h < 16) {
					hexString.append('0');
				}
				hexString.append(Integer.toHexString(h));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, " + MD5 + " should be supported?",
							e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

	/**
	 * Takes the bytes in the platform default charset; NO_WRAP keeps the output on one line.
	 */
	public static final String toBase64(final String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Falls back to the gateway's ARP-cache entry when this device's own MAC is empty or all
	 * zeros. Normalization removes colons, upper-cases and prefixes 0000, so six colon-separated
	 * pairs become 0000 plus twelve hex digits; null stays null.
	 */
	public static String getDeviceMACWifiFormatted(Context ctx) {

		WifiManager wifiManager = (WifiManager) ctx
						.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInf = wifiManager.getConnectionInfo();
		String mac = wifiInf.getMacAddress();

		if (TextUtils.isEmpty(mac) || mac.contains(MAC_EMPTY_DEFAULT)) {
			String gatewayIp = Formatter.formatIpAddress(wifiManager
							.getDhcpInfo().gateway);
			mac = getMacFromArpCache(gatewayIp);
		}
		if (!TextUtils.isEmpty(mac)) {
			mac = mac.replace(":", "");
			mac = "0000" + mac.toUpperCase();
		}

		Ln.i("getMACCurrentWifiAPFormatted : %s", mac);
		return mac;
	}

	/**
	 * Same steps as getDeviceMACWifiFormatted, but starts from the BSSID of the connected access
	 * point.
	 */
	public static String getMACCurrentWifiAPFormatted(Context context) {

		WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiManager.getConnectionInfo();
		String mac = wifiInf.getBSSID();

		if (TextUtils.isEmpty(mac) || mac.contains(MAC_EMPTY_DEFAULT)) {
			String gatewayIp = Formatter.formatIpAddress(wifiManager
							.getDhcpInfo().gateway);
			mac = getMacFromArpCache(gatewayIp);
		}

		if (!TextUtils.isEmpty(mac)) {
			mac = mac.replace(":", "");
			mac = "0000" + mac.toUpperCase();
		}
		Ln.i("getMACCurrentWifiAPFormatted : %s ", mac);

		return mac;
	}

	public static boolean isWe2_0Connected(Context context) {
		String macCurrentWifiAPFormatted = getMACCurrentWifiAPFormatted(context);
		boolean inTheHouse = false;

		// Compares the normalized access-point address with one fixed value.
		if (TextUtils.equals(macCurrentWifiAPFormatted, "00002AA43CA302A9")) {
			inTheHouse = true;
			Ln.d("You in da house!!");
		}

		return inTheHouse;
	}

	/**
	 * Each row of /proc/net/arp splits on runs of spaces into IP, hardware type, flags and
	 * hardware address. The first row whose IP equals ip decides the result: its address is
	 * returned if it has six colon-separated two-character groups, otherwise null. The header row
	 * never matches an IP, and read errors are logged and give null.
	 */
	public static String getMacFromArpCache(String ip) {
		if (ip == null)
			return null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");
				if (splitted != null && splitted.length >= 4) {
					// Basic sanity check
					String device = splitted[0];
					if (ip.equals(device)) {
						String mac = splitted[3];
						if (mac.matches("..:..:..:..:..:..")) {
							return mac;
						} else {
							return null;
						}
					}
				}
			}
		} catch (Exception e) {
			Ln.e(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Ln.e(e);
				}
			}
		}
		return null;
	}

	public static boolean isInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		// Needs an active network that is both connected and available.
		if (activeNetwork != null && activeNetwork.isConnected()
						&& activeNetwork.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * exp is the largest power of the unit not above bytes, and the prefix letter is read at index
	 * exp - 1. With si false, 1536 bytes gives exp 1, prefix "Ki" and "1.5 KiB"; with si true it
	 * gives "1.5 kB". Values under one unit print as plain bytes.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
						+ (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Compares only the calendar year and month fields and ignores days. A date in month 10 of
	 * last year, checked in month 2, gives years 1 and months 12 + 2 - 10 = 4, so the month plural
	 * is used with 4. Beyond 12 months the year difference is used instead, and negative input
	 * throws.
	 */
	public static String getRelativeTimeFormattedDate(long inputDate,
																										Context ctx) {

		if (inputDate <= -1) {
			throw new IllegalArgumentException("Invalid input date: "
							+ inputDate + " ms.");
		}

		GregorianCalendar fromNow = new GregorianCalendar();
		fromNow.setTimeInMillis(inputDate);

		GregorianCalendar now = new GregorianCalendar();
		now.setTimeInMillis(new Date().getTime());

		int years = now.get(Calendar.YEAR) - fromNow.get(Calendar.YEAR);
		int months = (12 * years) + now.get(Calendar.MONTH)
						- fromNow.get(Calendar.MONTH);

		String dateFormatted;
		if (months <= 12) {
			dateFormatted = ctx.getResources().getQuantityString(
							R.plurals.month_ago, months, months);
		} else {
			dateFormatted = ctx.getResources().getQuantityString(
							R.plurals.year_ago, years, years);
		}

		return dateFormatted;
	}

	// Inserts the size suffix right after the UUID in the image url, e.g.
	// e2a7f4f3-8c10-4d06-be62-cad8eee4ec2d_medium.jpg

	public static String getMediumImage(String originalUrl) {
		return parseImageUrl(originalUrl, MEDIUM_IMAGE);
	}

	public static String getLargeImage(String originalUrl) {
		return parseImageUrl(originalUrl, LARGE_IMAGE);
	}

	public static String getSmallImage(String originalUrl) {
		return parseImageUrl(originalUrl, SMALL_IMAGE);
	}

	/**
	 * An empty url or size gives null. Only the first UUID match counts, and the suffix goes right
	 * after it, after the closing brace if the UUID is braced. With no match the url comes back
	 * unchanged.
	 */
	private static String parseImageUrl(String originalUrl, String size) {
		Ln.i("parseImageUrl");
		String imageUrl = null;
		if (!TextUtils.isEmpty(originalUrl) && !TextUtils.isEmpty(size) ) {
			Ln.i("originalUrl: %s, size: %s", originalUrl, size);
			imageUrl = originalUrl;

			Pattern p = Pattern.compile(UUID_PATTERN);
			Matcher m = p.matcher(originalUrl);

			int offset = 0;
			if (m.find(offset)) {
				
				String pre = originalUrl.substring(0, m.end());
				
				imageUrl = pre + size + originalUrl.substring(m.end(), originalUrl.length());
				
				Ln.i("PARSED! %s", imageUrl);
			} else {
				Ln.d("originalUrl not contains UUID Pattern to parse. nothing to do here");
			}
		}
		return imageUrl;
	}

	/**
	 * @param activity
	 * @return Point. If null not supported
	 */
	
	public static Point initScreenDimen(Activity activity) {
		
		if (activity == null) {
			Ln.d("Activity is null");
			return null;
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		try{
			//for API 13, 
			display.getSize(size);
			return size;
		}catch(NoSuchMethodError error){
			// Releases without getSize throw NoSuchMethodError above and end up here with the
			// older width and height getters.
			size.x = display.getWidth();
			size.y = display.getHeight();
			return size;
		}
	}

}
