/*
 * Fetches the merchant's customers from the business endpoint and returns them as a Customer
 * holding two user lists, connected and disconnected. getMyCustomers checks its arguments and the
 * configured main user, then sends the action with the main user's merchant id and session token.
 * It reports every problem through onApiError with a negative code. On success each array entry
 * becomes a User, and toJson writes the two lists back under the same keys they were read from.
 */
package com.we2.core.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.We2CoreApp;
import com.we2.core.net.ApiCallback;
import com.we2.core.net.ReverseStringGetRequest;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer extends User {

	public interface CustomerActions extends ApiCallback {
		/**
		 * Customer response to
		 * {@link Customer#getMyCustomers(SpiceManager, Context, CustomerActions)}
		 * 
		 * @param customer
		 *            Connected and disconnected users
		 */
		public abstract void getMyCustomers(Customer customer);
	}

	private static final String	CONNECTED		= "connected";
	private static final String	DISCONNECTED	= "disconnected";

	private ArrayList<User>		connected;
	private ArrayList<User>		disconnected;

	/**
	 * Obtain what users has interacted with the merchant
	 * 
	 * @param spiceManager
	 * @param context
	 * @param customerActions
	 *            {@link CustomerActions}
	 */
	public static final void getMyCustomers(final SpiceManager spiceManager, final Context context, final CustomerActions customerActions) {
		Ln.i("getMyCustomers");

		/*
		 * Check Arguments
		 */
		do {
			// One pass of this loop acts as a block that early returns can leave; break ends it
			// once both checks pass. customerActions is not checked and is dereferenced on every
			// path, so it must be non-null.
			if (context == null) {
				customerActions.onApiError(new Error(-100, "activity is empty"));
				return;
			}

			if (spiceManager == null) {
				customerActions.onApiError(new Error(-400, "spiceManager is null"));
				return;
			}

			break;
		} while (true);

		/*
		 * Make Request
		 */
		String url = We2Server.getServerUrl(context, We2Connection.UrlsFunctionsPositions.BUSINESS);

		// Without a main user there is no session token or merchant id to send, so the call stops
		// with -500.
		User mainUser = We2CoreApp.getMainUser(context);
		if (mainUser == null) {
			customerActions.onApiError(new Error(-500, "not main user configured"));
			return;

		}

		String sessionToken = We2CoreApp.getMainUser(context).getSessionToken();
		String merchantId = We2CoreApp.getMainUser(context).getMerchantId();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", "getMyCustomers");
		parameters.put("merchant_id", merchantId);
		parameters.put("session_token", sessionToken);

		ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameters);
		spiceManager.execute(request, new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Ln.e(spiceException, "ERROR getMyCustomers");
				// Transport failures use -300 with the exception's message.
				customerActions.onApiError(new Error(-300, spiceException.getMessage()));
			}

			@Override
			public void onRequestSuccess(String responseString) {
				Ln.v("getMyCustomers() response: %s", responseString);

				// An answer without the customers (an error of the server) goes to onApiError.
				JSONObject data = We2Server.parseResponse(context, responseString, "getMyCustomers");
				if (data == null) {
					customerActions.onApiError(We2Server.parseApiError(context, responseString));
				} else {
					Customer customer = new Customer();
					// optJSONArray returns null for a missing or non-array key, and then the
					// matching list stays null rather than empty.
					JSONArray connectedCustomerData = data.optJSONArray(CONNECTED);
					JSONArray disconnectedCustomerData = data.optJSONArray(DISCONNECTED);
					int size;
					if (connectedCustomerData != null) {
						size = connectedCustomerData.length();

						ArrayList<User> customersConnected = new ArrayList<User>(size);
						for (int i = 0; i < size; ++i) {
							try {
								// An entry that is not a JSON object, or that the User constructor
								// throws on, is skipped silently, so the list can be shorter than
								// the array.
								User connectedUser = new User((JSONObject) connectedCustomerData.get(i));
								customersConnected.add(connectedUser);
							} catch (Exception e) {
								// NOOP
							}
						}

						customer.setConnected(customersConnected);
					}

					if (disconnectedCustomerData != null) {
						size = disconnectedCustomerData.length();

						ArrayList<User> customersDisconnected = new ArrayList<User>(size);
						for (int i = 0; i < size; ++i) {
							try {
								User disconnectedUser = new User((JSONObject) disconnectedCustomerData.get(i));
								customersDisconnected.add(disconnectedUser);
							} catch (Exception e) {
								// NOOP
							}
						}

						customer.setDisconnected(customersDisconnected);
					}

					// Called once with the Customer even when both arrays were absent and both
					// lists are null.
					customerActions.getMyCustomers(customer);
				}
			}
		});
	}

	public ArrayList<User> getDisconnected() {
		return disconnected;
	}

	public void setDisconnected(ArrayList<User> customersDisconnected) {
		this.disconnected = customersDisconnected;
	}

	public ArrayList<User> getConnected() {
		return connected;
	}

	public void setConnected(ArrayList<User> customersConnected) {
		this.connected = customersConnected;
	}

	/**
	 * Starts from the fields User writes and adds the two lists. A null list goes to put as null,
	 * which removes that key, so it is left out.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject customer = super.toJson();

		customer.put(CONNECTED, toJson(getConnected()));
		customer.put(DISCONNECTED, toJson(getDisconnected()));

		return customer;
	}

	/**
	 * The users as a JSON array of their toJson, null for a null list.
	 */
	private static JSONArray toJson(ArrayList<User> users) throws JSONException {
		if (users == null) {
			return null;
		}
		JSONArray jsonUsers = new JSONArray();
		for (User user : users) {
			jsonUsers.put(user.toJson());
		}
		return jsonUsers;
	}
}
