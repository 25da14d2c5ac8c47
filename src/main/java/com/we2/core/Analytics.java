/*
 * Sends Google Analytics hits and Crittercism reports, but only when the configured server mode
 * equals the production value checked by isProductionBuild. getInstance hands out one shared
 * object and swaps in the caller's Application context on each call. That context turns string
 * resource ids into event names and backs every EasyTracker lookup. activityStart sets up
 * Crittercism through the nested We2Crittercism class, whose static flag limits initialization to
 * one run and gates the user metadata call. Outside production every tracking call does nothing.
 */
package com.we2.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.we2.core.model.User;
import com.we2.core.net.We2Connection;
import com.we2.ln.Ln;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

	/**
	 * The presence of this query parameter decides whether a referrer URI is parsed as a full
	 * campaign or recorded as a plain referral.
	 */
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	/**
	 * Created on the first getInstance call and reused for the rest of the process.
	 */
	private static Analytics instance;
	/**
	 * Static and shared with We2Crittercism: it is set once initialization has run, so later
	 * activities skip it and setUser knows metadata can be sent.
	 */
	private static boolean isCrittercismInit;
	private Context context;

	/**
	 * Only sets the process-wide GoogleAnalytics logger level here: verbose in debug builds,
	 * errors only otherwise.
	 */
	public Analytics(Context context) {
		// Initialize tracker.
		this.context = context;
		// Verbose mode in Google Analytics
		if (We2CoreApp.isDebugVersion) {
			GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		} else {
			GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.ERROR);
		}
	}

	/**
	 * Each call replaces the stored context with the one passed in, even when the instance already
	 * exists.
	 */
	public static Analytics getInstance(Application context) {
		if (instance == null) {
			instance = new Analytics(context);
		}
		instance.setContext(context);
		return instance;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * A zero crittercismKey skips Crittercism setup; otherwise the int is a string resource id
	 * that setKey resolves to the key.
	 */
	public void activityStart(Activity activity, int crittercismKey) {
		if (isProductionBuild()) {
			if (context == null) {
				// Analytics not already instatiate
				Ln.d("Analytics not already instatiate");
			} else {
				if (crittercismKey != 0) {
					We2Crittercism.setKey(context, crittercismKey);
				}
				EasyTracker.getInstance(context).activityStart(activity);
			}
		}
	}

	public void activityStop(Activity activity) {
		if (isProductionBuild()) {
			EasyTracker.getInstance(context).activityStop(activity);
		}
	}

	public void sendEvent(int category, int action) {
		if (isProductionBuild()) {
			sendEvent(category, action, null, null);
		}
	}

	public void sendEvent(int category, int action, String label) {
		if (isProductionBuild()) {
			sendEvent(category, action, label, null);
		}
	}

	/**
	 * category and action are string resource ids resolved through the context; label and value
	 * may be null and are passed on as optional event fields. The shorter overloads fill them with
	 * null and end up here.
	 */
	public void sendEvent(int category, int action, String label, Long value) {
		if (isProductionBuild()) {
			EasyTracker.getInstance(context).send(
							MapBuilder.createEvent(context.getString(category), 
																		 context.getString(action), 
																		 label, 
																		 value).build());
		}
	}

	public void sendSocialEvent(int category, int action) {
		if (isProductionBuild()) {
			sendSocialEvent(category, action, null);
		}
	}

	public void sendSocialEvent(int category, int action, String target) {
		if (isProductionBuild()) {
			EasyTracker.getInstance(context).send(
							MapBuilder.createSocial(context.getString(category), 
							context.getString(action),
							target).build());
		}
	}

	public void sendVisibleScreen(int screenName) {
		if (isProductionBuild()) {
			EasyTracker easyTracker = EasyTracker.getInstance(context);
			// The screen name is set on the shared tracker before the app-view hit is built, so
			// the hit is sent under that screen.
			easyTracker.set("&cd", context.getString(screenName));
			easyTracker.send(MapBuilder.createAppView().build());
		}
	}

	/**
	 * A null URI still sends an app view, just without campaign fields.
	 */
	public void sendCampaign(Uri referrerUri) {
		if (isProductionBuild()) {
			EasyTracker easyTracker = EasyTracker.getInstance(context);
			easyTracker.send(MapBuilder.createAppView().setAll(
							getReferrerMapFromUri(referrerUri)).build());
		}
	}

	public void sendException(Exception e, boolean fatal) {
		if (isProductionBuild()) {
			EasyTracker.getInstance(context)
							.send(MapBuilder.createException(
											new StandardExceptionParser(context, null).getDescription(
															Thread.currentThread().getName(), e), fatal).build());
		}
	}

	public void setUser(User user) {
		if (isProductionBuild()) {
			We2Crittercism.setUser(user);
		}
	}

	public void updateLocation(Location location) {
		if (isProductionBuild()) {
			We2Crittercism.updateLocation(location);
		}
	}

	/**
	 * A URI carrying utm_source has all campaign parameters parsed from its full string.
	 * Otherwise, a URI with an authority is recorded as medium referral with the authority as
	 * source, and one without an authority gives an empty map.
	 */
	private Map<String, String> getReferrerMapFromUri(Uri uri) {
		MapBuilder paramsMap = new MapBuilder();
		// If no URI, return an empty map
		if (uri == null) {
			return paramsMap.build();
		}

		// Source is either given by campaign, or will be the URL host.
		String campaignSource = uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM);
		if (campaignSource != null) {
			// Construct a MapBuilder using campaign params from the URL.
			paramsMap.setCampaignParamsFromUrl(uri.toString());
		} else {
			if (uri.getAuthority() != null) {
				// No campaign info found, but store referrer anyway to
				// aggregate referrals.
				paramsMap.set("&cm", "referral");
				paramsMap.set("&cs", uri.getAuthority());
			}
		}

		return paramsMap.build();

	}

	public static class We2Crittercism {

		/**
		 * key is a string resource id. Initialization uses the application context and turns on
		 * logcat reporting, and it is skipped outside production or once done.
		 */
		public static void setKey(Context context, int key) {
			if (isProductionBuild() && !isCrittercismInit) {
				CrittercismConfig crittercismConfig = new CrittercismConfig();
				crittercismConfig.setLogcatReportingEnabled(true);
				Crittercism.initialize(context.getApplicationContext(),
								context.getString(key), crittercismConfig);
				isCrittercismInit = true;
			}
		}

		/**
		 * Sends the user's id and type as JSON metadata, but only after setKey has initialized
		 * Crittercism; a JSONException while building the object is dropped.
		 */
		public static void setUser(User user) {
			if (isProductionBuild() && isCrittercismInit) {
				try {
					JSONObject userJson = new JSONObject();
					userJson.put("gaid", user.getId());
					userJson.put("type", user.getType());
					Crittercism.setMetadata(userJson);
				} catch (JSONException e) {
					// ignore
				}
			}
		}

		public static void logError(Exception e) {
			if (isProductionBuild()) {
				Crittercism.logHandledException(e);
			}
		}

		/**
		 * Wraps the message in a new Exception so it is reported like a caught exception.
		 */
		public static void logError(String message) {
			if (isProductionBuild()) {
				Crittercism.logHandledException(new Exception(message));
			}
		}

		public static void updateLocation(Location location) {
			if (isProductionBuild()) {
				Crittercism.updateLocation(location);
			}
		}

	}

	/**
	 * Compares the static server mode in We2Configuration with PRODUCTION; every tracking and
	 * reporting method checks this first.
	 */
	private static boolean isProductionBuild() {
		return We2Configuration.serverMode == We2Connection.ServerModes.Values.PRODUCTION;
	}

}
