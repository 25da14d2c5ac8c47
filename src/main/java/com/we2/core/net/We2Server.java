/*
 * Client calls for the app's backend and for the Facebook Graph API, all static, built on the
 * server address, HTTP helpers and listener callback that come from We2Connection. Calls taking an
 * OperationListener queue a Runnable with GrandCentralDispatch, build form parameters, run httpGet
 * or httpPost on that background thread, read the JSON reply and report once through
 * onOperationCompleted with a result code and a payload. Calls taking a SpiceManager build a
 * parameter map on the caller's thread and hand a request to RoboSpice, sometimes under a cache
 * key with a one-minute lifetime. Almost every call reads the session token, and often the id,
 * from the main user held by We2CoreApp. parseApiError and parseResponse turn raw server replies
 * into an error object or into the JSON part a caller needs.
 */
package com.we2.core.net;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.R;
import com.we2.core.Utils;
import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.model.Hotspot;
import com.we2.core.model.Insights;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.ln.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class We2Server extends We2Connection {

	// Cache string identifiers
	public static final String USERS_AROUND = "usersAround_%s";
	/**
	 * Cache key for getMerchantDetail, filled with the business id, e.g. id 17 gives
	 * merchantDetail_17.
	 */
	public static final String MERCHANT_DETAIL = "merchantDetail_%s";
	/**
	 * Cache key for getPoisAround, which fills the first slot with longitude and the second with
	 * latitude.
	 */
	public static final String GET_POIS_AROUND = "getPoisAround_%s_%s";
	/**
	 * Cache key for getUserInfo, filled with the user id; getUserInfo uses it only for requests
	 * that are not private.
	 */
	public static final String GET_USER_INFO = "getUserInfo_%s";
	/**
	 * Cache key for getMerchantsAround, filled with latitude, longitude and page number in that
	 * order, e.g. 40.4, -3.7, page 2 gives getMerchantsAround_40.4_-3.7_2.
	 */
	public static final String GET_MERCHANTS_AROUND = "getMerchantsAround_%s_%s_%s";
	/**
	 * getUserInfo compares its isPrivate argument with this value; only a match skips the
	 * RoboSpice cache.
	 */
	private static final int GET_PRIVATE_PROFILE = 1;
	/**
	 * The value sent as private for a public profile; getUserInfo caches every request whose
	 * isPrivate is not GET_PRIVATE_PROFILE, this one included.
	 */
	private static final int GET_PUBLIC_PROFILE = 0;
	/**
	 * Cache key for getEmployeeInfoMerchant, filled with the employee id.
	 */
	public static final String EMPLOYEE_DETAIL = "employeeDetail_%s";
	public static final String GET_FAVOURITE_BUSINESSES = "getFavouriteBusinesses_%s";
	public static final String GET_MY_CUSTOMERS = "getMyCustomers_%s";

	/**
	 * Strings a caller can hand to getInsights as its period, which goes to the server as the time
	 * parameter.
	 */
	public static final String INSIGHT_FILTER_YESTERDAY = "day";
	public static final String INSIGHT_FILTER_WEEK = "week";
	public static final String INSIGHT_FILTER_MONTH = "month";

	/**
	 * Builds an Error from a failed reply. The starting value is code 0 with the app's generic
	 * R.string.error_api text, which stays when the reply is null or empty, since parsing then
	 * throws and the empty check below fails. A non-empty reply that is not JSON becomes code -300
	 * with the raw reply text as message. A JSON reply takes its numeric code from "code" (0 when
	 * absent) and its message from "cause", whose comma-separated tokens are each looked up as
	 * string resource names and replaced by their localized text.
	 */
	public static com.we2.core.model.Error parseApiError(Context context,
			String response) {
		Ln.d("parseApiError");
		com.we2.core.model.Error parsedError = new com.we2.core.model.Error(0,
				context.getString(R.string.error_api));
		// Stays null when the reply cannot be parsed, which selects the non-JSON branch below.
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (Exception e) {
			// Error object 's not json serializable. It's ok. Error alredy set.
		}
		if (json == null) {
			if (!TextUtils.isEmpty(response)) {
				// The raw reply text is shown as is, so a plain-text server message still reaches
				// the user.
				parsedError = new com.we2.core.model.Error(-300, response);
			}
		} else {
			// Error... Lets check code and cause
			parsedError.setCode(json.optInt("code"));
			parsedError.setMessage(json.optString("cause"));

			String[] errorMessages = new String[] { parsedError.getMessage() };
			// The index starts at the last token and counts down, so the loop joins tokens in
			// reverse order and the do form makes it run at least once even for a single token.
			int i = errorMessages.length - 1; // do while
			if (parsedError.getMessage().contains(",")) {
				// A cause of "a,b,c" gives three tokens with i = 2; no trimming is done, so a
				// space after a comma stays part of the next token.
				errorMessages = parsedError.getMessage().split(",");
				i = errorMessages.length - 1; // do while
			}

			Ln.d("found %d error messages", i);
			final String packageName = context.getPackageName();
			StringBuilder finalErrorMessage = new StringBuilder();
			do {
				// getIdentifier looks the token up as a string resource name in this app's package
				// and returns 0 when no such string exists.
				final int resId = context.getResources().getIdentifier(
						errorMessages[i], "string", packageName);
				// Tokens with no matching resource add no text, e.g. "x,b" with only b defined
				// yields the text of b followed by " ,".
				if (resId != 0) {
					finalErrorMessage.append(context.getString(resId));
				}

				// Decrementing before the test puts a separator between items but none after the
				// first token, which is the last one appended.
				if (--i >= 0) {
					finalErrorMessage.append(" ,");
				}
			} while (i >= 0);
			parsedError.setMessage(finalErrorMessage.toString());

			Ln.d("parsedError: %s", parsedError.toString());
		}
		return parsedError;
	}

	/**
	 * Extracts the part of a JSON reply named by the action, since the server nests each result
	 * under its action name. An object under that key is returned directly; when the key holds an
	 * array, the whole reply object is returned so the caller can read the array itself. Any other
	 * case, including a reply that is not JSON, is logged and yields null, so callers must check
	 * for null and then use parseApiError to get a message.
	 */
	public static JSONObject parseResponse(Context context, String response,
			String action) {
		Ln.d("parseResponse: %s, Action: %s", response, action);
		JSONObject json = null;
		try {
			JSONObject jsonResp = new JSONObject(response);
			// Look for the action response in the jsonResp
			json = jsonResp.optJSONObject(action);
			JSONArray jsonArray = jsonResp.optJSONArray(action);

			// The action key is treated as present when it holds either an object or an array; a
			// string or number under it counts as absent.
			if (json != null
					|| (json == null && jsonArray != null)) {
				if (json == null && jsonArray != null) { // In case of an
					// JSONArray return all the
					// response for parse it
					Ln.d("The action %s are a JSONArray, return all the response to parse later",action);
					// For {"getCategories":[...]} with action getCategories this returns the outer
					// object, so the caller calls getJSONArray(action) on it.
					json = jsonResp;
				}
			} else {
				// Thrown only to reach the shared catch, so a missing action and unparseable JSON
				// both end in the same null return.
				throw new JSONException(String.format(
						"No action found %s in %s", action, response));
			}
			return json;
		} catch (JSONException e) {
			Ln.e(e, "you must parse the error to show error message");
			return null;
		}
	}

	/**
	 * update the information from a merchant account
	 * 
	 * @param context
	 * @param merchant
	 *            with all info you want to update
	 * @param listener
	 */
	public static void updateMerchant(final Context context,
			final Merchant merchant, final OperationListener listener) {
		// Sends only the non-empty fields of the merchant, together with the main user's id and
		// session token. The listener receives OK only when the reply carries code 200; otherwise
		// ERROR with the server's cause or an exception message.
		Ln.i("updateMerchant");
		// The URL is resolved on the caller's thread; everything after the dispatch runs on the
		// low-priority background thread.
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				// 0 means success, anything else is a failure
				int resultCode = OperationListener.ERROR;
				String errorMessage = null;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(
							12);
					params.add(new BasicNameValuePair("action",
							"updateMerchant"));
					// The user id and token come from the main user, not from the merchant object,
					// so the call acts for whoever is logged in.
					params.add(new BasicNameValuePair("user_id", We2CoreApp
							.getMainUser(context).getId()));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					// Each field is added only when non-empty, so a null or empty value in the
					// merchant is left out of the request.
					if (!TextUtils.isEmpty(merchant.getPhoneNumber())) {
						params.add(new BasicNameValuePair("phone_number",
								merchant.getPhoneNumber()));
					}
					if (!TextUtils.isEmpty(merchant.getName())) {
						params.add(new BasicNameValuePair("business_name",
								merchant.getName()));
					}
					if (!TextUtils.isEmpty(merchant.getEmail())) {
						params.add(new BasicNameValuePair("email", merchant
								.getEmail()));
					}
					if (!TextUtils.isEmpty(merchant.getOwnerName())) {
						params.add(new BasicNameValuePair("firstname", merchant
								.getOwnerName()));
					}
					if (!TextUtils.isEmpty(merchant.getAddress())) {
						params.add(new BasicNameValuePair("address", merchant
								.getAddress()));
					}
					if (!TextUtils.isEmpty(merchant.getCity())) {
						params.add(new BasicNameValuePair("city", merchant
								.getCity()));
					}
					if (!TextUtils.isEmpty(merchant.getZipCode())) {
						params.add(new BasicNameValuePair("zip", merchant
								.getZipCode()));
					}
					if (!TextUtils.isEmpty(merchant.getPassword())) {
						params.add(new BasicNameValuePair("password", merchant
								.getPassword()));
					}
					if (!TextUtils.isEmpty(merchant.getCategory())) {
						params.add(new BasicNameValuePair("category_id",
								merchant.getCategory()));
					}
					if (!TextUtils.isEmpty(merchant.getImageUrl())) {
						params.add(new BasicNameValuePair("shop_custom_photo",
								merchant.getImageUrl()));
					}
					if (!TextUtils.isEmpty(merchant.getOwnerPhoto())) {
						params.add(new BasicNameValuePair(
								"merchant_custom_photo", merchant
										.getOwnerPhoto()));
					}

					String res = httpPost(url, params, true);

					Ln.v("updateMerchant() response: %s", res);

					// A reply without a "code" key leaves resultCode at ERROR with a null message,
					// even when parsing succeeds.
					JSONObject jsonResponse = new JSONObject(res);
					// Check if there is an error
					if (jsonResponse.has("code")) {
						String code = jsonResponse.getString("code");
						// An empty or non-numeric code, including a negative one, leaves resultCode at ERROR
						// with a null message. A string of digits too long for an int makes
						// Integer.valueOf throw, and the catch below reports it.
						if (TextUtils.isEmpty(code)
								|| !TextUtils.isDigitsOnly(code)) {
						} else {
							int codeInt = Integer.valueOf(code);

							switch (codeInt) {
							case 200:
								resultCode = OperationListener.OK;
								break;

							default:
								// getString throws when the reply has no "cause", and the catch
								// below then turns the exception message into the error message.
								errorMessage = jsonResponse.getString("cause");
								break;
							}
						}
					}
				} catch (Exception e) {
					Ln.e(e, "Exception in updateMerchant()");
					errorMessage = e.getMessage();
				}
				// Reached on every path, success, server error or exception, so the listener hears
				// back exactly once per call.
				onOperationCompleted(resultCode, errorMessage, listener);
			}
		});
	}

	/**
	 * update the active status of a user
	 * 
	 * @param context
	 * @param userID
	 * @param active
	 *          : new active status
	 * @param listener
	 */
	public static void changeStatusActive(final Context context, final String userID,
			final String active, final OperationListener listener) {
		// Sends the given active value for the given user id, authorized by the main user's
		// session token, and reports OK only for a reply code of 200.
		Ln.i("changeStatusActive");
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				// 0 means success, anything else is a failure
				int resultCode = OperationListener.ERROR;
				String errorMessage = null;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(4);
					params.add(new BasicNameValuePair("action",
							"changeStatusActive"));
					// The target user id comes from the argument while the token comes from the
					// main user, so one account can change another's status.
					params.add(new BasicNameValuePair("user_id", userID));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					params.add(new BasicNameValuePair("active", active));

					// Called without the third argument that updateMerchant and updateUserMerchant
					// pass.
					String res = httpPost(url, params);

					Ln.v("changeStatusActive() response: %s ", res);

					JSONObject jsonResponse = new JSONObject(res);
					// Check if there is an error
					if (jsonResponse.has("code")) {
						String code = jsonResponse.getString("code");
						// The same code check as in updateMerchant: an empty or non-digit code
						// keeps ERROR with a null message.
						if (TextUtils.isEmpty(code)
								|| !TextUtils.isDigitsOnly(code)) {
						} else {
							int codeInt = Integer.valueOf(code);

							switch (codeInt) {
							case 200:
								resultCode = OperationListener.OK;
								break;

							default:
								errorMessage = jsonResponse.getString("cause");
								break;
							}
						}
					}
				} catch (Exception e) {
					Ln.e(e, "Exception in changeStatusActive()");
					errorMessage = e.getMessage();
				}

				// Always called once at the end of the Runnable, with whatever code and message
				// the steps above left.
				onOperationCompleted(resultCode, errorMessage, listener);
			}
		});
	}

	/**
	 * update all user info in case of have a user attachment to a merchant
	 * account
	 * 
	 * @param context
	 * @param user
	 *          to update
	 * @param listener
	 */
	public static void updateUserMerchant(final Context context,
			final User user, final OperationListener listener) {
		// Updates password, nickname and photo of the logged-in merchant user, sending each only
		// when non-empty. The id and token always come from the main user, whatever the id of the
		// user argument.
		Ln.i("updateUserMerchant");
		// TODO: We assume that we are updating our user (compare user via email
		// or id with current sessions user email or id)
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				// 0 means success, anything else is a failure
				int resultCode = OperationListener.ERROR;
				String errorMessage = null;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(
							12);
          params.add(new BasicNameValuePair("action", "updateUserMerchant"));
          params.add(new BasicNameValuePair("id", We2CoreApp.getMainUser(context).getId()));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));

					if (!TextUtils.isEmpty(user.getPassword()))
						params.add(new BasicNameValuePair("password", user
								.getPassword()));
					// The nickname is sent three ways: as nickname, as firstname, and with an
					// empty lastname, so the server stores it as the full name too.
					if (!TextUtils.isEmpty(user.getNickname())) {
						params.add(new BasicNameValuePair("nickname", user
								.getNickname()));
						params.add(new BasicNameValuePair("firstname", user
								.getNickname()));
						params.add(new BasicNameValuePair("lastname", ""));
					}
					if (!TextUtils.isEmpty(user.getImageUrl())) {
						params.add(new BasicNameValuePair(
								"merchant_custom_photo", user.getImageUrl()));
					}

					// Unlike the other merchant calls, the URL is resolved inside the background
					// Runnable.
					String res = httpPost(getServerUrl(context,
							UrlsFunctionsPositions.BUSINESS), params, true);

					Ln.v("updateUserMerchant() response: %s", res);

					// The reply check matches updateMerchant: only code 200 gives OK, a non-200
					// numeric code passes the server's cause, and a missing cause surfaces as an
					// exception message.
					JSONObject jsonResponse = new JSONObject(res);
					// Check if there is an error
					if (jsonResponse.has("code")) {
						String code = jsonResponse.getString("code");
						if (TextUtils.isEmpty(code)
								|| !TextUtils.isDigitsOnly(code)) {
						} else {
							int codeInt = Integer.valueOf(code);

							switch (codeInt) {
							case 200:
								resultCode = OperationListener.OK;
								break;

							default:
								errorMessage = jsonResponse.getString("cause");
								break;
							}
						}
					}
				} catch (Exception e) {
					Ln.e(e, "Exception in updateUserMerchant()");
					errorMessage = e.getMessage();
				}

				onOperationCompleted(resultCode, errorMessage, listener);
			}
		});
	}

	/**
	 * Registers a merchant through RoboSpice; the listener receives the User parsed by
	 * User.RegisterRequest or a SpiceException. A null SpiceManager is reported at once on the
	 * caller's thread and nothing is sent.
	 */
	public static void registerMerchant(final Context context,
			final Merchant merchant,
			SpiceManager spiceManager,
			RequestListener<User> requestListener) {
		Ln.i("registerMerchant");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		// Language code of the device locale, e.g. "es"; it is sent only when non-empty.
		final String systemDefaultLanguage = Locale.getDefault().getLanguage();
    
    // Every merchant field is added whether set or not, unlike updateMerchant which skips empty
    // ones.
    List<NameValuePair> parameterMap = new ArrayList<NameValuePair>();
    parameterMap.add(new BasicNameValuePair("action", "registerMerchant"));
		parameterMap.add(new BasicNameValuePair("email", merchant.getEmail()));
		parameterMap.add(new BasicNameValuePair("password", merchant
				.getPassword()));
		parameterMap
				.add(new BasicNameValuePair("category_id", merchant.getCategory()));
		// The merchant image URL is sent twice, as shop_custom_photo and again as picture_url
		// below.
		parameterMap.add(new BasicNameValuePair("shop_custom_photo",
				merchant.getImageUrl()));
		parameterMap.add(new BasicNameValuePair("router_code", merchant
				.getRouterCode()));
		parameterMap.add(new BasicNameValuePair("address", merchant.getAddress()));
		parameterMap.add(new BasicNameValuePair("city", merchant.getCity()));
		parameterMap.add(new BasicNameValuePair("zip", merchant.getZipCode()));
		parameterMap.add(new BasicNameValuePair("business_name", merchant.getName()));
		parameterMap.add(new BasicNameValuePair("phone_number", merchant
				.getPhoneNumber()));
		parameterMap.add(new BasicNameValuePair("picture_url", merchant
				.getImageUrl()));
		parameterMap.add(new BasicNameValuePair("merchant_custom_photo",
				merchant.getOwnerPhoto()));
		parameterMap
				.add(new BasicNameValuePair("firstname", merchant.getOwnerName()));
		// The device id sent is the formatted Wi-Fi MAC that Utils returns for this device.
		parameterMap.add(new BasicNameValuePair("device_uid", Utils
				.getDeviceMACWifiFormatted(context)));
		if (!TextUtils.isEmpty(systemDefaultLanguage)) {
			parameterMap.add(new BasicNameValuePair("locale", systemDefaultLanguage));
		}

		User.RegisterRequest request = new User.RegisterRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
	}

	// Get categories
	public static void getCategories(final Context context,
			final String systemDefaultLanguage,
			final OperationListener listener) {
		// Fetches categories in the given language. On success the payload is the JSONArray under
		// "getCategories"; on any exception the code becomes ERROR and the payload is the
		// exception message string.
		Ln.i("getCategories");
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				// 0 means success, anything else is a failure
				int resultCode = OperationListener.OK;
				Object response = null;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(12);
					params.add(new BasicNameValuePair("action", "getCategories"));
					params.add(new BasicNameValuePair("locale",
							systemDefaultLanguage));

					String res = httpGet(url, params);

					Ln.v("getCategories() response: %s", res);
					JSONObject jRes = new JSONObject(res);
					// Throws when the key is missing or not an array, which the catch reports as
					// ERROR.
					response = jRes.getJSONArray("getCategories");
				} catch (Exception e) {
					resultCode = OperationListener.ERROR;
					Ln.e(e, "Exception in getCategories()");
					response = e.getMessage();
				}

				onOperationCompleted(resultCode, response, listener);
			}
		});
	}

	public static void sendResetPasswordEmail(final Context context,
			final String email, final OperationListener listener) {
		// Asks the server to email a password reset link to the given address in the device
		// language; no session token is needed.
		Ln.i("sendResetPasswordEmail");
		// The language is read on the caller's thread before dispatching.
		final String language = Locale.getDefault().getLanguage();
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				// 0 means success, anything else is a failure
				int resultCode = OperationListener.ERROR;
				String errorMessage = null;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(12);
					params.add(new BasicNameValuePair("action", "sendResetPasswordEmail"));
					params.add(new BasicNameValuePair("email", email));
					params.add(new BasicNameValuePair("locale", language));
					String res = httpPost(getServerUrl(context, UrlsFunctionsPositions.BUSINESS), params);

					Ln.v("sendResetPasswordEmail() response: %s", res);

					JSONObject json = new JSONObject(res);
					// Check if there is an error
					if (json.has("code")) {
						String code = json.getString("code");
						if (TextUtils.isEmpty(code) || !TextUtils.isDigitsOnly(code)) {
						} else {
							int codeInt = Integer.valueOf(code);

							switch (codeInt) {
							case 200:
								resultCode = OperationListener.OK;
								break;

							default:
								// Non-200 codes go through parseApiError, so the message is the
								// localized text for the server's cause tokens rather than the raw
								// cause.
								errorMessage = parseApiError(context, res).getMessage();
								break;
							}
						}
					}
				} catch (Exception e) {
					Ln.e(e, "Exception in sendResetPasswordEmail()");
					errorMessage = e.getMessage();
				}

				onOperationCompleted(resultCode, errorMessage, listener);
			}
		});
	}

	public static void getEmployeeInfoMerchant(final String employeeId, boolean update,
			Context context,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Fetches an employee's details as a raw string. With update true the request goes through
		// the RoboSpice cache under employeeDetail_<id>, served from the cache when the entry is
		// under one minute old; with update false it always goes to the network and is not cached.
		Ln.i("getEmployeeInfoMerchant");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String cacheKey = String.format(EMPLOYEE_DETAIL, employeeId);
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);

		// A HashMap, so parameter order in the request is not fixed.
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("action", "getEmployeeInfoMerchant");
		parameterMap.put("user_id", employeeId);
		parameterMap.put("session_token", We2CoreApp.getMainUser(context).getSessionToken());

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    if (update) {
      spiceManager.execute(request, cacheKey, DurationInMillis.ONE_MINUTE,
          requestListener);
    } else {
      spiceManager.execute(request, requestListener);
    }
  }

	public static void getPrimaryIdsByGaid(final Context context,
			final String gaid, final OperationListener listener) {
		// Looks up hotspots for a gaid on the NET endpoint. The listener receives an ArrayList of
		// Hotspot on success or the exception object itself on failure.
		Ln.i("getPrimaryIdsByGaid");
		final String url = getServerUrl(context, UrlsFunctionsPositions.NET);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("action", "getPrimaryIdByGaid"));
					params.add(new BasicNameValuePair("gaid", gaid));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					String res = httpGet(url, params);

					Ln.v("getPrimaryIdByGaid() response: " + res);

					JSONObject jsonResponse = new JSONObject(res);
					JSONArray foundHotspots = jsonResponse
							.getJSONArray("getPrimaryIdByGaid");

					// Items that fail to become a Hotspot are skipped, so three entries with one
					// malformed yield a list of two and the call still reports OK.
					int size = foundHotspots.length();

					ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>(size);
					for (int i = 0; i < size; i++) {
						try {
							Hotspot hotspot = new Hotspot(
									(JSONObject) foundHotspots.get(i));
							hotspots.add(hotspot);
						} catch (Exception e) {
						}
					}
					Ln.v("getPrimaryIdByGaid() got %s hotspots", hotspots.size());
					// OK is reported even for an empty list, when the server returns an empty
					// array.
					onOperationCompleted(OperationListener.OK, hotspots, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in getPrimaryIdByGaid()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

	public static void getInsights(final Context context, final String period,
			final String primaryId, final OperationListener listener) {
		// Posts the period as time and primaryId as hotspot to the INSIGHTS endpoint; the payload
		// is an Insights built from the "getInsights" object, or the exception on failure.
		Ln.i("getInsights");
		final String url = getServerUrl(context, UrlsFunctionsPositions.INSIGHTS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(3);
					params.add(new BasicNameValuePair("action", "getInsights"));
					params.add(new BasicNameValuePair("time", period));
					params.add(new BasicNameValuePair("hotspot", primaryId));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					String res = httpPost(url, params);

					Ln.v("getInsights() response: %s", res);
					JSONObject jsonResponse = (new JSONObject(res))
							.getJSONObject("getInsights");
					final Insights insights = new Insights(jsonResponse);
					onOperationCompleted(OperationListener.OK, insights, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in getInsights()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

	public static void getMerchantUsers(final Context context,
			final String businessId, final OperationListener listener) {
		// Lists the users attached to a merchant. Entries that cannot be parsed into User are
		// dropped, and a failure passes the exception message string, not the exception object as
		// the neighbouring calls do.
		Ln.i("getMerchantUsers");
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("action", "getMerchantUsers"));
					params.add(new BasicNameValuePair("merchant_id", businessId));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					String res = httpGet(url, params);

					Ln.v("getMerchantUsers() response: %s", res);

					JSONArray foundUsers = (new JSONObject(res))
							.getJSONArray("getMerchantUsers");

					int size = foundUsers.length();
					ArrayList<User> users = new ArrayList<User>(size);
					for (int i = 0; i < size; i++) {
						try {
							User user = new User((JSONObject) foundUsers.get(i));
							users.add(user);
						} catch (Exception e) {
						}
					}
					Ln.v("getMerchantUsers() got %s users", users.size());
					onOperationCompleted(OperationListener.OK, users, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in getMerchantUsers()");
					onOperationCompleted(OperationListener.ERROR, e.getMessage(), listener);
				}
			}
		});
	}

	public static void editMerchant(final Context context,
			final Merchant merchant, final OperationListener listener) {
		// Posts the merchant's editable fields. The reply is only logged, not parsed, so OK with
		// the same merchant object is reported whenever the POST returns without throwing.
		Ln.i("editMerchant");
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("action", "editMerchant"));
					params.add(new BasicNameValuePair("id", merchant.getId()));
					params.add(new BasicNameValuePair("email", merchant.getEmail()));
					params.add(new BasicNameValuePair("business_name", merchant.getName()));
					params.add(new BasicNameValuePair("phone_number", merchant
							.getPhoneNumber()));
					params.add(new BasicNameValuePair("category", merchant
							.getCategory()));
					params.add(new BasicNameValuePair("address", merchant.getAddress()));
					// The owner name goes out as first_name with an empty last_name.
					params.add(new BasicNameValuePair("first_name", merchant
							.getOwnerName()));
					params.add(new BasicNameValuePair("last_name", ""));
					params.add(new BasicNameValuePair("city", merchant.getCity()));
					params.add(new BasicNameValuePair("img_path", merchant
							.getImageUrl()));
					// The password is sent only when it differs from the empty string; a null
					// password throws here and the catch reports ERROR.
					if (!merchant.getPassword().equals("")) {
						params.add(new BasicNameValuePair("password", merchant.getPassword()));
					}
					String res = httpPost(url, params);

					Ln.v("editMerchant() response: %s", res);
					onOperationCompleted(OperationListener.OK, merchant, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in editMerchant()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

	public static void getAdCampaigns(final Context context, final String businessId,
			final OperationListener listener) {
		// Lists a merchant's ad campaigns from the ADS endpoint. Entries that fail to become an
		// AdCampaign are skipped; the payload is the list, or the exception on failure.
		Ln.i("getAdCampaigns");
		final String url = getServerUrl(context, UrlsFunctionsPositions.ADS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				JSONArray jsonResponse;
				ArrayList<AdCampaign> adCampaigns;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("action", "getAdCampaigns"));
					params.add(new BasicNameValuePair("merchant_id", businessId));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					String res = httpGet(url, params);
					Ln.v("getAdCampaigns() response %s", res);
					jsonResponse = (new JSONObject(res))
							.getJSONArray("getAdCampaigns");

					int size = jsonResponse.length();
					adCampaigns = new ArrayList<AdCampaign>(size);
					for (int i = 0; i < size; i++) {
						try {
							AdCampaign adCampaign = new AdCampaign(
									(JSONObject) jsonResponse.get(i));
							adCampaigns.add(adCampaign);
						} catch (Exception e) {
						}
					}
					onOperationCompleted(OperationListener.OK, adCampaigns, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in getAdCampaigns()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

	public static void removeAdCampaign(final Context context, final String campaignId,
			final OperationListener listener) {
		// Removes a campaign. Both outcomes pass the parsed reply, so on ERROR the listener can
		// still read the server's fields.
		Ln.i("removeAdCampaign");
		final String url = getServerUrl(context, UrlsFunctionsPositions.ADS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("action", "removeAdCampaign"));
					params.add(new BasicNameValuePair("campaign_id", campaignId));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					String res = httpPost(url, params);
					Ln.v("removeAdCampaign() response: %s ", res);
					JSONObject jsonResponse = new JSONObject(res);
					// optInt yields 0 for a missing or non-numeric code, so only an explicit 200
					// counts as success.
					if (jsonResponse.optInt("code") == 200) {
						onOperationCompleted(OperationListener.OK, jsonResponse, listener);
					} else {
						onOperationCompleted(OperationListener.ERROR, jsonResponse,
								listener);
					}
				} catch (Exception e) {
					Ln.e(e, "Exception in getAdCampaigns()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

	public static void stopAdCampaign(final Context context,
			final String adCampaignId, final OperationListener listener) {
		// Stops a campaign on the ADS endpoint; the reply handling matches removeAdCampaign apart
		// from the code used for exceptions.
		Ln.i("stopAdCampaign");
		final String url = getServerUrl(context, UrlsFunctionsPositions.ADS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "stopAdCampaign"));
					params.add(new BasicNameValuePair("campaign_id", adCampaignId));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					String res = httpPost(url, params);
					Ln.v("stopAdCampaign() response: %s", res);
					JSONObject jsonResponse = new JSONObject(res);

					if (jsonResponse.optInt("code") == 200) {
						onOperationCompleted(OperationListener.OK, jsonResponse, listener);
					} else {
						onOperationCompleted(OperationListener.ERROR, jsonResponse,
								listener);
					}

				} catch (Exception e) {
					Ln.e(e, "Exception in stopAdCampaign()");
					// A thrown exception is reported as EXCEPTION. A response that does not carry code
					// 200 is reported as ERROR, so the listener can tell the two apart.
					onOperationCompleted(OperationListener.EXCEPTION, e, listener);
				}
			}
		});
	}

	public static void createAdCampaign(final Context context,
			final AdCampaign adCampaign, final OperationListener listener) {
		// Creates a campaign for the merchant with text content, image, end date and the main
		// user's token.
		Ln.i("createAdCampaign");
		final String url = getServerUrl(context, UrlsFunctionsPositions.ADS);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "createAdCampaign"));
					params.add(new BasicNameValuePair("merchant_id",
							adCampaign.getMerchantId()));
					// The text is wrapped as a JSON object and sent as its string form, e.g.
					// {"text":"Sale"}.
					JSONObject content = new JSONObject();
					content.put("text", adCampaign.getContentText());
					params.add(new BasicNameValuePair("content", content
							.toString()));
					params.add(new BasicNameValuePair("image", adCampaign
							.getContentImage()));
					params.add(new BasicNameValuePair("session_token", We2CoreApp
							.getMainUser(context).getSessionToken()));
					params.add(new BasicNameValuePair("end_date", adCampaign
							.getEndDate()));
					// Success reports a null result; an answer without the campaign (an error of
					// the server) throws here and is reported as a failure.
					String res = httpPost(url, params, true);
					Ln.v("createAdCampaign() response: " + res);
					new JSONObject(res).getJSONObject("createAdCampaign");
					onOperationCompleted(OperationListener.OK, null, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in createAdCampaign()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

  public static void registerUser(Context context,
			SpiceManager spiceManager,
			User user,
			RequestListener<String> requestListener) {
		// Registers a user through RoboSpice; the listener gets the raw string reply. A null
		// SpiceManager fails at once.
		Ln.i("registerUser");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.PEOPLE);
		final String systemDefaultLanguage = Locale.getDefault().getLanguage();

		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("action", "registerUser");
		// hotspot_id is the formatted MAC of the Wi-Fi access point the device is connected to.
		parameterMap.put("hotspot_id", Utils.getMACCurrentWifiAPFormatted(context));
		if (!TextUtils.isEmpty(systemDefaultLanguage)) {
			parameterMap.put("locale", systemDefaultLanguage);
		}

		try {
			JSONObject userJObj = user.toJson();
			// Each key of the user's JSON becomes a request parameter, and because these puts come
			// after the fixed ones, a user key named action, hotspot_id or locale replaces them.
			Iterator<?> keyIterator = userJObj.keys();
			while (keyIterator.hasNext()) {
				final String key = (String) keyIterator.next();
				final String value = userJObj.optString(key);
				// Empty values are skipped so only filled-in user fields are sent.
				if (!TextUtils.isEmpty(value)) {
				  parameterMap.put(key, value);
				}
			}
		} catch (JSONException e) {
			// A JSON failure is reported to the listener, and no request is sent.
			requestListener.onRequestFailure(new SpiceException(e));
			return;
		}

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
  }

	public static void getFBIUserInfo(final Context context,
			final OperationListener listener) {
		// Asks Facebook for the logged-in user through the active session. The listener gets the
		// GraphUser on success, or ERROR with a null payload when there is no response or it
		// carries an error.
		Ln.i("getFBIUserInfo");
		// The request is built on the caller's thread; only its blocking execution is moved to the
		// background.
		final Request request = Request.newMeRequest(Session.getActiveSession(),
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (null != response && null == response.getError()) {
							// facebook user logged information
							onOperationCompleted(OperationListener.OK, user, listener);
						} else {
							onOperationCompleted(OperationListener.ERROR, null,
									listener);
						}
					}
				});
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				// executeAndWait blocks the background thread until the reply arrives and the
				// callback above has run.
				Request.executeAndWait(request);
			}
		});
	}

	public static void getFBInterests(final Context context,
			final String facebookId, final OperationListener listener) {
		// Runs an FQL query on the active Facebook session for the pages the given user is a fan
		// of, returning page id, URL, name and picture as the Graph object payload.
		Ln.i("getFBInterests");
		// The Facebook id is placed into the query text as it is, without quoting.
		String fqlQuery = "SELECT page_id, page_url, name, pic FROM page WHERE page_id IN (SELECT page_id FROM page_fan WHERE uid = "
				+ facebookId + ")";
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		final Request request = new Request(Session.getActiveSession(), "/fql", params,
				HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (null != response && null == response.getError()) {
							onOperationCompleted(OperationListener.OK, response.getGraphObject(), listener);
						} else {
							onOperationCompleted(OperationListener.ERROR, null,
									listener);
						}
					}
				});
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				Request.executeAndWait(request);
			}
		});
	}

	public static void getMyFBFriends(final Context context,
			final String facebookId, final OperationListener listener) {
		// Fetches the logged-in user's Facebook friends and turns them into a JSONArray of objects
		// holding uid and photo, passed to the listener on success.
		Ln.i("getMyFBFriends");

		// Cogemos los datos de los amigos qie nos interesan
		Bundle params = new Bundle();
		// Limits the fields returned for each friend to the id and a large picture.
		params.putString("fields", "id,picture.type(large)");

		final Request friendsRequest = Request.newMyFriendsRequest(
				Session.getActiveSession(), new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						if (response.getError() == null) {
							JSONArray jsonFbFriends = new JSONArray();
							JSONObject jsonFbFrienObj = new JSONObject();
							for (GraphUser u : users) {
							  // A fresh object per friend is needed; reusing one would put the
							  // same instance in the array many times.
							  jsonFbFrienObj = new JSONObject();

								String uid = u.getId();
								try {
									// The photo is a Graph picture URL built from the friend's id,
									// not the picture field requested above.
									String img = "https://graph.facebook.com/" + uid
											+ "/picture?type=large";
									jsonFbFrienObj.put("uid", uid);
									jsonFbFrienObj.put("photo", img);
									jsonFbFriends.put(jsonFbFrienObj);
								} catch (JSONException e) {
									Ln.e(e, "Error parrse grapUser %s ", u.toString());
								}
							}
							Ln.v("$fb_friends + " + jsonFbFriends.toString());
							onOperationCompleted(OperationListener.OK, jsonFbFriends,
									listener);
						} else {
							// On failure the payload is the Facebook request error object.
							onOperationCompleted(OperationListener.ERROR,
									response.getError(), listener);
						}
					}
				});
		// The parameters must be set before execution for the fields filter to be sent.
		friendsRequest.setParameters(params);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				Request.executeAndWait(friendsRequest);
			}
		});
	}

	public static void setFbFriends(final Context context, final JSONObject fb_Friends,
			final String sessionToken, final OperationListener listener) {
		// Uploads the friend list to the PEOPLE endpoint under the main user's id. The argument
		// must hold a "fb_friends" array, otherwise getJSONArray throws and ERROR is reported.
		Ln.i("setFbFriends");
		final String url = getServerUrl(context, UrlsFunctionsPositions.PEOPLE);
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("action", "setFbFriends"));
					// The token comes from the argument here, not from the main user.
					params.add(new BasicNameValuePair("session_token", sessionToken));
					params.add(new BasicNameValuePair("gaid", We2CoreApp
							.getMainUser(context).getId()));
					params.add(new BasicNameValuePair("fb_friends", fb_Friends
							.getJSONArray("fb_friends").toString()));
					String res = httpPost(url, params);
					JSONObject fbFriends = new JSONObject(res);
					Ln.v("setFbFriends() %s", fbFriends.toString());
					// Any reply that parses as JSON is reported as OK with that object; its
					// contents are not checked.
					onOperationCompleted(OperationListener.OK, fbFriends, listener);
				} catch (Exception e) {
					Ln.e(e, "Exception in setFbFriends()");
					onOperationCompleted(OperationListener.ERROR, e, listener);
				}
			}
		});
	}

	public static void getFbMutualFriends(final Context context, final String idUsr,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Asks for the Facebook friends shared by the main user (gaid_origin) and the given user
		// (gaid_destiny); the reply is a raw string and is not cached.
		Ln.i("getFbMutualFriends");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.PEOPLE);
		final User mainUser = We2CoreApp.getMainUser(context);

		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("action", "getFbMutualFriends");
		parameterMap.put("session_token", mainUser.getSessionToken());
		parameterMap.put("gaid_origin", mainUser.getId());
		parameterMap.put("gaid_destiny", idUsr);

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
  }

	public static void updateBio(final User user, Context context,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Sends setUserInfo for the user's id with only the nickname and description that differ
		// from the main user's stored values.
		Ln.i("updateBio");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

    final String url = getServerUrl(context, UrlsFunctionsPositions.PEOPLE);
    final String token = We2CoreApp.getMainUser(context).getSessionToken();
    final String lastNickname = We2CoreApp.getMainUser(context).getNickname();
    final String lastBio = We2CoreApp.getMainUser(context).getDescription();

    Map<String, String> parameterMap = new HashMap<String, String>();
    parameterMap.put("action", "setUserInfo");
    parameterMap.put("id", user.getId());
    parameterMap.put("session_token", token);
    // Comparison ignores case, so changing "Ana" to "ana" sends no nickname.
    if (user.getNickname().compareToIgnoreCase(lastNickname) != 0) {
      parameterMap.put("nickname", user.getNickname());
    }
    if (user.getDescription().compareToIgnoreCase(lastBio) != 0) {
      parameterMap.put("description", user.getDescription());
    }

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
  }

	public static void logout(Context context, SpiceManager spiceManager, RequestListener<String> requestListener) {
		// Logout is an updateLocation with no location and status 0, so no lat or lon parameters
		// are sent.
		Ln.i("logout");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}
		updateLocation(null, 0, context, spiceManager, requestListener);
	}

  public static void updateLocation(Location location, int ring, Context context,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Reports the device position and a ring value, sent as status, for the main user. The
		// SpiceManager, the context and the main user are checked in that order, and the first one
		// missing fails the listener and stops the call.
		Ln.i("updateLocation");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		if (context == null) {
			requestListener.onRequestFailure(
					new SpiceException("context is null!"));
			return;
		}

		User mainUser = We2CoreApp.getMainUser(context);
		if (mainUser == null) {
			requestListener.onRequestFailure(
					new SpiceException("Main user is null!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.MAPS);
    final String token = mainUser.getSessionToken();
    // The gaid is the main user's id, read again from We2CoreApp.
    final String gaid = We2CoreApp.getMainUser(context).getId();

    Map<String, String> parameterMap = new HashMap<String, String>();
    parameterMap.put("action", "updateLocation");
    parameterMap.put("gaid", gaid);
    if (location != null) {
      try {
        // Coordinates are sent as decimal strings, e.g. 40.4168 gives "40.4168".
        parameterMap.put("lat", String.valueOf(location.getLatitude()));
        parameterMap.put("lon", String.valueOf(location.getLongitude()));
      } catch (Exception e) {
        Ln.wtf(e, "NULL here??? Dragons ahead!");
      	requestListener.onRequestFailure(new SpiceException(e));
      	return;
      }
    }
    parameterMap.put("session_token", token);
    parameterMap.put("status", String.valueOf(ring));

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
	}

	// Get user info
	public static void getUserInfo(final Context context, final String userId,
			final int isPrivate, String sessionToken,
			SpiceManager spiceManager,
			RequestListener<User> requestListener) {
		// Fetches a user profile as a User. A private request always goes to the network; any
		// other request is served from the cache key getUserInfo_<userId> for up to one minute.
		Ln.i("getUserInfo");

		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.PEOPLE);
		final String cacheKey = String.format(GET_USER_INFO, userId);
		
    // The main user's token, when a main user exists, replaces the sessionToken argument, which is
    // used only when nobody is logged in.
    if (We2CoreApp.getMainUser(context) != null) {
    	sessionToken = We2CoreApp.getMainUser(context).getSessionToken();
    }

    Map<String, String> parameterMap = new HashMap<String, String>();
    parameterMap.put("action", "getUserInfo");
    parameterMap.put("gaid", userId);
    // The position is always sent as 0, 0 for this call.
    parameterMap.put("lat", "0");
    parameterMap.put("lon", "0");
    parameterMap.put("session_token", sessionToken);
    parameterMap.put("private", Integer.toString(isPrivate));

    User.InfoRequest request = new User.InfoRequest(url, parameterMap);
    if (isPrivate == GET_PRIVATE_PROFILE) {
      spiceManager.execute(request, requestListener);
    } else {
      spiceManager.execute(request, cacheKey, DurationInMillis.ONE_MINUTE,
          requestListener);
    }
  }

	public static void sendFeedback(final Context context, final String userId, final String Email,
			final String message, SpiceManager spiceManager,
			RequestListener<String> listener) {
		Ln.i("sendFeedback");
		// Same as sendCompliment and sendComplaint except for the action name given to
		// sendUserReview.
		sendUserReview(context, userId, Email, message, "sendFeedback", spiceManager, listener);
	}
	public static void sendCompliment(final Context context, final String userId, final String Email,
			final String message, SpiceManager spiceManager,
			RequestListener<String> listener) {
		Ln.i("sendCompliment");
		sendUserReview(context, userId, Email, message, "sendCompliment", spiceManager, listener);
	}
	public static void sendComplaint(final Context context, final String userId, final String Email,
			final String message, SpiceManager spiceManager,
			RequestListener<String> listener) {
		sendUserReview(context, userId, Email, message, "sendComplaint", spiceManager, listener);
	}
	// FEEDBACK
	public static void sendUserReview(final Context context, final String userId,
			final String Email, final String message,
			final String action, SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Sends a message with the given action to the PEOPLE endpoint, with the main user's
		// token. The target id and email are added only when non-empty, so either can be left out.
		Ln.i("sendUserReview");

		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.PEOPLE);
		final String token = We2CoreApp.getMainUser(context).getSessionToken();

		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("action", action);
		parameterMap.put("content", message);
		parameterMap.put("session_token", token);
		if (!TextUtils.isEmpty(userId)) {
			parameterMap.put("gaid", userId);
		}
		if (!TextUtils.isEmpty(Email)) {
			parameterMap.put("email", Email);
		}

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
  }

	// Get merchant details (update: cached request)
	public static void getMerchantDetail(String businessId, boolean update, Context context,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Fetches a merchant's details in the device language. With update true the result is
		// cached under merchantDetail_<id> for one minute; with update false the request always
		// goes to the network.
		Ln.i("getMerchantDetail");

		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String cacheKey = String.format(MERCHANT_DETAIL, businessId);
		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		final String language = Locale.getDefault().getLanguage();

		Map<String, String> parameterMap = new HashMap<String, String>();
		// The action sent is getMerchantDetails, while the cache key uses merchantDetail.
		parameterMap.put("action", "getMerchantDetails");
		parameterMap.put("id", businessId);
		parameterMap.put("session_token", We2CoreApp.getMainUser(context).getSessionToken());
		if (!TextUtils.isEmpty(language)) {
			parameterMap.put("locale", language);
		}

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    if (update) {
      spiceManager.execute(request, cacheKey, DurationInMillis.ONE_MINUTE,
          requestListener);
    } else {
      spiceManager.execute(request, requestListener);
    }
  }

	public static void getPoisAround(double latitude, double longitude,
			Context context,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Fetches points of interest near the coordinates; the result is always cached for one
		// minute.
		Ln.i("getPoisAround");

		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}
		// The key takes longitude first, so lat 40.4, lon -3.7 gives getPoisAround_-3.7_40.4.
		final String cacheKey = String.format(GET_POIS_AROUND, longitude, latitude);
		final String url = getServerUrl(context, UrlsFunctionsPositions.MAPS);

		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("action", "getPoisAround");
		parameterMap.put("lat", String.valueOf(latitude));
		parameterMap.put("lon", String.valueOf(longitude));
		parameterMap.put("session_token", We2CoreApp.getMainUser(context).getSessionToken());

		ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, cacheKey, DurationInMillis.ONE_MINUTE,
        requestListener);
	}

	public static void getNextAd(Location location, Context context,
			SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Asks the ADS endpoint for the next ad near the location. A missing SpiceManager or
		// location fails the listener before anything is built; the request is not cached.
		Ln.i("getNextAd");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		if (location == null) {
			requestListener.onRequestFailure(
					new SpiceException("location is empty!"));
			return;
		}
		
		final String url = getServerUrl(context, UrlsFunctionsPositions.ADS);
	  final String token = We2CoreApp.getMainUser(context).getSessionToken();
    // client_mac is this device's formatted Wi-Fi MAC, while user_id is the main user's id.
    final String mac = Utils.getDeviceMACWifiFormatted(context);
    final String gaid = We2CoreApp.getMainUser(context).getId();

    Map<String, String> parameterMap = new HashMap<String, String>();
    parameterMap.put("action", "getNextAd");
    parameterMap.put("channel_id", "2");
    parameterMap.put("lat", String.valueOf(location.getLatitude()));
    parameterMap.put("lon", String.valueOf(location.getLongitude()));
    parameterMap.put("user_id", gaid);
    parameterMap.put("client_mac", mac);
    parameterMap.put("session_token", token);

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, requestListener);
  }

	public static void getMerchantsAround(final double latitude,
			final double longitude, final int page, int max,
			final Context context,
			final SpiceManager spiceManager,
			RequestListener<String> requestListener) {
		// Fetches one page of merchants near the coordinates, at most max per page, in the device
		// language. The result is always cached for one minute under a key built from latitude,
		// longitude and page.
		Ln.i("getMerchantsAround");
		if (spiceManager == null) {
			requestListener.onRequestFailure(
					new SpiceException("spiceManager is empty!"));
			return;
		}

		final String url = getServerUrl(context, UrlsFunctionsPositions.BUSINESS);
		final String token = We2CoreApp.getMainUser(context).getSessionToken();
		final String cacheKey = String.format(GET_MERCHANTS_AROUND, latitude, longitude, page);
		final String language = Locale.getDefault().getLanguage();

		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("action", "getMerchantsAround");
		parameterMap.put("lat", String.valueOf(latitude));
		parameterMap.put("lon", String.valueOf(longitude));
		parameterMap.put("page", String.valueOf(page));
		parameterMap.put("max", String.valueOf(max));
		parameterMap.put("session_token", token);
		// hotspot_id is the formatted MAC of the currently connected access point, as in
		// registerUser.
		parameterMap.put("hotspot_id", Utils.getMACCurrentWifiAPFormatted(context));
		if (!TextUtils.isEmpty(language)) {
			parameterMap.put("locale", language);
		}

    ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
    spiceManager.execute(request, cacheKey, DurationInMillis.ONE_MINUTE,
        requestListener);
	}
}
