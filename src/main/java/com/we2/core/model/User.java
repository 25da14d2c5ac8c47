package com.we2.core.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.net.ApiCallback;
import com.we2.core.net.ReverseStringPostRequest;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A We2 user: a merchant's owner or employee, or a customer. It is read from and written to JSON
 * with the same keys, so a stored or cached user reads back the same.
 */
public class User {

	public interface UserActions extends ApiCallback {

		void getPeopleAround(ArrayList<User> usersAround);

		void updatePhoto(User user);

		void registeredByEmail(User user);

		/**
		 * @param user
		 *            the registered employee
		 */
		void onRegisterEmployee(User user);

		/**
		 * @param user
		 *            the logged in user, or null when the credentials were rejected
		 */
		void onLoginManagerOrEmployee(User user);

		/**
		 * @param user
		 *            the user, or null when the response could not be parsed
		 */
		void onGetUserInfoIM(User user);
	}

	private static final String ID = "id";
	private static final String SESSION_TOKEN = "session_token";
	private static final String NICKNAME = "nickname";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String MD5_PASSWORD = "md5_password";
	private static final String PICTURE_URL = "picture_url";
	private static final String COVER_URL = "cover_url";
	private static final String DESCRIPTION = "description";
	private static final String MERCHANT_ID = "merchant_id";
	private static final String ADMIN_CODE = "admin_code";
	private static final String ROLE_ID = "role_id";
	private static final String ACTIVE = "active";
	private static final String TYPE = "type";
	private static final String PLACES = "places";
	private static final String WIFI_CONSUMPTION = "wifi_consumption";
	private static final String WIFI_MB_PLAN = "wifi_mb_plan";
	private static final String INSERT_DATE = "insert_date";

	private String id;
	private String sessionToken;
	private String nickname;
	private String email;
	private String password;
	private String md5Password;
	private String imageUrl;
	private String coverImageUrl;
	private String description;
	private String merchantId;
	private String adminCode;
	private int roleId;
	private int active;
	private int type;
	private ArrayList<Merchant> places;
	private int wifiConsumption;
	private int wifiMbPlan;
	private long insertDate;

	public User() {
	}

	/**
	 * Missing strings become "" and missing numbers 0. places stays null when the key is missing.
	 */
	public User(JSONObject jsonObject) {
		this.id = jsonObject.optString(ID);
		this.sessionToken = jsonObject.optString(SESSION_TOKEN);
		this.nickname = jsonObject.optString(NICKNAME);
		this.email = jsonObject.optString(EMAIL);
		this.password = jsonObject.optString(PASSWORD);
		this.md5Password = jsonObject.optString(MD5_PASSWORD);
		this.imageUrl = jsonObject.optString(PICTURE_URL);
		this.coverImageUrl = jsonObject.optString(COVER_URL);
		this.description = jsonObject.optString(DESCRIPTION);
		this.merchantId = jsonObject.optString(MERCHANT_ID);
		this.adminCode = jsonObject.optString(ADMIN_CODE);
		this.roleId = jsonObject.optInt(ROLE_ID);
		this.active = jsonObject.optInt(ACTIVE);
		this.type = jsonObject.optInt(TYPE);
		this.wifiConsumption = jsonObject.optInt(WIFI_CONSUMPTION);
		this.wifiMbPlan = jsonObject.optInt(WIFI_MB_PLAN);
		this.insertDate = jsonObject.optLong(INSERT_DATE);

		JSONArray jsonPlaces = jsonObject.optJSONArray(PLACES);
		if (jsonPlaces != null) {
			this.places = new ArrayList<Merchant>(jsonPlaces.length());
			for (int i = 0; i < jsonPlaces.length(); i++) {
				JSONObject jsonPlace = jsonPlaces.optJSONObject(i);
				if (jsonPlace != null) {
					this.places.add(new Merchant(jsonPlace));
				}
			}
		}
	}

	/**
	 * Null fields are left out, since JSONObject.put with null removes the key.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(ID, this.id);
		jsonObject.put(SESSION_TOKEN, this.sessionToken);
		jsonObject.put(NICKNAME, this.nickname);
		jsonObject.put(EMAIL, this.email);
		jsonObject.put(PASSWORD, this.password);
		jsonObject.put(MD5_PASSWORD, this.md5Password);
		jsonObject.put(PICTURE_URL, this.imageUrl);
		jsonObject.put(COVER_URL, this.coverImageUrl);
		jsonObject.put(DESCRIPTION, this.description);
		jsonObject.put(MERCHANT_ID, this.merchantId);
		jsonObject.put(ADMIN_CODE, this.adminCode);
		jsonObject.put(ROLE_ID, this.roleId);
		jsonObject.put(ACTIVE, this.active);
		jsonObject.put(TYPE, this.type);
		jsonObject.put(WIFI_CONSUMPTION, this.wifiConsumption);
		jsonObject.put(WIFI_MB_PLAN, this.wifiMbPlan);
		jsonObject.put(INSERT_DATE, this.insertDate);
		if (this.places != null) {
			JSONArray jsonPlaces = new JSONArray();
			for (Merchant merchant : this.places) {
				jsonPlaces.put(merchant.toJson());
			}
			jsonObject.put(PLACES, jsonPlaces);
		}
		return jsonObject;
	}

	/**
	 * Logs in a merchant's owner or employee with the email and password of user. The answer
	 * reaches onLoginManagerOrEmployee, with null when the server rejects the credentials, and
	 * network failures reach onApiError.
	 */
	public static void loginMerchantOrEmployee(final SpiceManager spiceManager, final Context context, final User user, final UserActions userActions) {
		Ln.i("loginMerchantOrEmployee");
		if (spiceManager == null) {
			userActions.onApiError(new Error(-400, "spiceManager is null"));
			return;
		}

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("action", "login"));
		parameters.add(new BasicNameValuePair("email", user.getEmail()));
		parameters.add(new BasicNameValuePair("password", user.getPassword()));

		ReverseStringPostRequest request = new ReverseStringPostRequest(We2Server.getServerUrl(context, We2Connection.UrlsFunctionsPositions.BUSINESS), parameters);
		spiceManager.execute(request, new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Ln.e(spiceException, "ERROR loginMerchantOrEmployee");
				userActions.onApiError(new Error(-300, spiceException.getMessage()));
			}

			@Override
			public void onRequestSuccess(String responseString) {
				JSONObject data = We2Server.parseResponse(context, responseString, "login");
				userActions.onLoginManagerOrEmployee(data == null ? null : new User(data));
			}
		});
	}

	/**
	 * Registers user as an employee of the merchant whose admin code it holds. The photo at its image
	 * url is uploaded. A refusal of the server reaches onApiError with the server's cause.
	 */
	public static void registerEmployee(final SpiceManager spiceManager, final Context context, final User user, final UserActions userActions) {
		Ln.i("registerEmployee");
		if (spiceManager == null) {
			userActions.onApiError(new Error(-400, "spiceManager is null"));
			return;
		}

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("action", "registerEmployee"));
		parameters.add(new BasicNameValuePair("email", user.getEmail()));
		parameters.add(new BasicNameValuePair("password", user.getPassword()));
		parameters.add(new BasicNameValuePair("nickname", user.getNickname()));
		parameters.add(new BasicNameValuePair("admin_code", user.getAdminCode()));
		parameters.add(new BasicNameValuePair("merchant_custom_photo", user.getImageUrl()));

		ReverseStringPostRequest request = new ReverseStringPostRequest(We2Server.getServerUrl(context, We2Connection.UrlsFunctionsPositions.BUSINESS), parameters, true);
		spiceManager.execute(request, new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Ln.e(spiceException, "ERROR registerEmployee");
				userActions.onApiError(new Error(-300, spiceException.getMessage()));
			}

			@Override
			public void onRequestSuccess(String responseString) {
				JSONObject data = We2Server.parseResponse(context, responseString, "registerEmployee");
				if (data == null) {
					userActions.onApiError(We2Server.parseApiError(context, responseString));
				} else {
					userActions.onRegisterEmployee(new User(data));
				}
			}
		});
	}

	/**
	 * Public profile of the chat user gaid, for the conversation screens and the push messages.
	 */
	public static void getUserInfoIM(final SpiceManager spiceManager, final Context context, final String gaid, final UserActions userActions) {
		Ln.i("getUserInfoIM");
		We2Server.getUserInfo(context, gaid, 0, null, spiceManager, new RequestListener<User>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Ln.e(spiceException, "ERROR getUserInfoIM");
				userActions.onApiError(new Error(-300, spiceException.getMessage()));
			}

			@Override
			public void onRequestSuccess(User user) {
				userActions.onGetUserInfoIM(user);
			}
		});
	}

	/**
	 * GETs the user info; the result is null when the response holds no "getUserInfo" object.
	 */
	public static class InfoRequest extends SpiceRequest<User> {

		private String server;
		private Map<String, String> parameterMap;

		public InfoRequest(String server, Map<String, String> parameterMap) {
			super(User.class);
			this.server = server;
			this.parameterMap = parameterMap;
		}

		@Override
		public User loadDataFromNetwork() throws Exception {
			String response = We2Connection.httpGet(server, parameterMap);
			JSONObject data = We2Server.parseResponse(null, response, "getUserInfo");
			return data == null ? null : new User(data);
		}
	}

	/**
	 * POSTs a merchant registration as multipart, since the photos are local files. The result is
	 * the new owner, or null when the response holds no "registerMerchant" object.
	 */
	public static class RegisterRequest extends SpiceRequest<User> {

		private String server;
		private List<NameValuePair> parameters;

		public RegisterRequest(String server, List<NameValuePair> parameters) {
			super(User.class);
			this.server = server;
			this.parameters = parameters;
		}

		@Override
		public User loadDataFromNetwork() throws Exception {
			String response = We2Connection.httpPost(server, parameters, true);
			JSONObject data = We2Server.parseResponse(null, response, "registerMerchant");
			return data == null ? null : new User(data);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Keeps a password that is already an MD5 hash, as the previous version stored it.
	 */
	public void setMd5Password(String md5Password) {
		this.md5Password = md5Password;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getAdminCode() {
		return adminCode;
	}

	public void setAdminCode(String adminCode) {
		this.adminCode = adminCode;
	}

	public int getRoleId() {
		return roleId;
	}

	/**
	 * Takes the role as text, as it is kept in the preferences; text that is not a number leaves
	 * the role unchanged.
	 */
	public void setRoleId(String roleId) {
		try {
			this.roleId = Integer.parseInt(roleId);
		} catch (NumberFormatException e) {
			Ln.e(e, "setRoleId %s", roleId);
		}
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<Merchant> getPlaces() {
		return places;
	}

	public int getWifiConsumption() {
		return wifiConsumption;
	}

	public int getWifiMbPlan() {
		return wifiMbPlan;
	}

	public long getInsertDate() {
		return insertDate;
	}
}
