/*
 * Manages this device's GCM registration. initiate checks Play Services and reads a cached
 * registration ID from the default shared preferences. If no usable ID is cached, it registers in
 * a background task and sends the new ID with the session token to a backend. Only a backend reply
 * with code 200 stores the ID, together with the current app version code, so an app update makes
 * the cached ID unusable and forces a fresh registration. The static debug flag is shared by all
 * instances and is overwritten by each constructor call.
 */
package com.we2.core.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.we2.core.net.GrandCentralDispatch;
import com.we2.core.net.We2Connection;
import com.we2.ln.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class We2GCM
{
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/** GCM sender ID (project number). */

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static boolean debug = false;

	private GoogleCloudMessaging gcm;
	private AtomicInteger msgId = new AtomicInteger();
	private Context context;
	private String regid;
	private String sesionToken;
	/**
	 * Kept so onDestroy can cancel a registration that is still running.
	 */
	private AsyncTask<Object, Object, String> mRegisterTask;
	private boolean isMerchantApp = false;

	public static final String DISPLAY_MESSAGE_ACTION = "com.we2.core.gcm.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * The session token is sent with the registration ID, and isMerchantApp_ chooses which server
	 * URL receives it.
	 */
	public We2GCM(Context context, boolean debug_, String sesionToken_, boolean isMerchantApp_) {
		this.context = context;
		debug = debug_;
		sesionToken = sesionToken_;
		isMerchantApp = isMerchantApp_;
	}

	public void initiate() {

		Ln.i("initiate() We2GCM");

		// An empty sender ID stops here with a logged error, before any Play Services check or
		// registration.
		if(null == SENDER_ID || SENDER_ID.length() == 0) {

			Ln.e("Configuration Error!Please set your GCM Sender ID");

		} else if (checkPlayServices()) {

			Ln.i("checkPlayServices() --> true");

			gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
			// An empty result covers two cases: nothing is stored, or the ID was stored under a
			// different app version.
			regid = getRegistrationId(context.getApplicationContext());

			if(TextUtils.isEmpty(regid))
			{
				Ln.i("--> getRegistrationId Is empty, go to register one");
				registerInBackground();
			}
			else
			{
				Ln.i("--> getRegistrationId --> " + regid);
			}
		} else {
			Ln.i("checkPlayServices() --> No valid Google Play Services APK found.");
		}
	}


	private String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context.getApplicationContext());
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			Ln.i("Registration not found.");
			return "";
		}

		// Integer.MIN_VALUE as the default is unlikely to equal a real versionCode. An ID stored
		// without a version is therefore treated as stale.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion)
		{
			Ln.i("App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void logout(Context context){
		SharedPreferences prefs = getGCMPreferences(context);
		// clear() empties the whole default preferences file, not only the two GCM keys, so any
		// other settings kept there are removed too.
		prefs.edit().clear().commit();
	}

	/**
	 * The versionCode ties a stored ID to one build. Failing to find the app's own package
	 * surfaces as an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
			context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Only SUCCESS returns true. User-recoverable errors and unsupported devices both return false
	 * and differ only in the log line.
	 */
	private boolean checkPlayServices() {
		boolean isValid = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getApplicationContext());
		if (resultCode == ConnectionResult.SUCCESS)
		{
			isValid = true;
		}

		else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			Ln.i("Show Google play error dialog!!");
		}
		else {
			Ln.i("This device is not supported.");
		}

		return isValid;
	}

	private void registerInBackground() {

		mRegisterTask = new AsyncTask<Object, Object, String>(){
			@Override
			protected String doInBackground(Object... params) {

				Ln.i("registerInBackground()");

				String msg = "";
				try {
					// initiate normally sets gcm already; this covers the case where it is still
					// null when the task runs.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks on the network, hence doInBackground. An IOException skips
					// storing, so the old preferences stay as they were. The ID is stored once the
					// backend has it, so a failed send registers again on the next start.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					// A final local copy is needed because the anonymous listener captures it,
					// while the regid field can be reassigned.
					final String registered = regid;

					// Send the registration ID to the server.
					sendRegistrationIdToBackend(sesionToken, regid, new We2Connection.OperationListener() {

						@Override
						public void onOperationCompleted(int errorCode, Object result) {
							// Persist the regID - no need to register again.
							if (errorCode == We2Connection.OperationListener.OK) {
								// Storing depends on the backend reply, so the msg returned from
								// doInBackground only reports that GCM registration succeeded, not
								// that the ID was saved.
								storeRegistrationId(context, registered);
							}
						}
					});
				} catch (IOException ex) {

					// Only an IOException from register reaches here. In that case nothing is sent
					// to the backend and nothing is stored.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Ln.i("registerInBackground() --> onPostExecute --> " + msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Saves the ID together with the current versionCode, so getRegistrationId rejects it after an
	 * upgrade.
	 */
	private void storeRegistrationId(Context context,
									 String regId) {

		Ln.i("storeRegistrationId() --> regId --> " + regId);

		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Ln.i("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Unlike getRegistrationId, this skips the version check. It can return an ID saved by an
	 * older build, and returns empty when none is stored.
	 */
	public String getRrgistrationId()
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	/***********************************************************
	 * Sends the registration ID to the backend over HTTP.
	 * 
	 * @param gcmRegId
	 * 
	 ***********************************************************/

	private void sendRegistrationIdToBackend(final String sessionToken, final String gcmRegId, final We2Connection.OperationListener operationListener) {

		Ln.i("sendRegistrationIdToBackend()");

		String serverUrl;

		// Merchant builds post to the BUSINESS server URL; all others post to PEOPLE.
		if(isMerchantApp)
		{
			serverUrl = We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.BUSINESS);
		}
		else
		{
			serverUrl = We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.PEOPLE);
		}

		// The HTTP post runs on the low-priority dispatcher. This method therefore returns at
		// once, and the listener learns the outcome later.
		GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {

			@Override
			public void run() {

				try {

					String action = "setMsgDeviceId";

					List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
					parameters.add(new BasicNameValuePair("action", action));
					// String.valueOf turns a null token or ID into the text "null" instead of
					// throwing.
					parameters.add(new BasicNameValuePair("session_token",String.valueOf(sessionToken)));
					parameters.add(new BasicNameValuePair("msg_device_id",String.valueOf(gcmRegId)));
					parameters.add(new BasicNameValuePair("device_type","A"));

					// check if there is a response to process
					String response = We2Connection.httpPost(serverUrl, parameters);

					Ln.i("sendRegistrationIdToBackend() --> response: " + response);

					// parse response and processes it
					JSONObject jObj = new JSONObject(response);
					// Success is decided by the "code" field in the JSON body, not by the HTTP
					// status. A missing field throws JSONException and is reported as ERROR by the
					// catch below.
					int serverReply = jObj.getInt("code");

					switch (serverReply) {

						// success
						case 200:

							We2Connection.onOperationCompleted(We2Connection.OperationListener.OK, null, operationListener);
						
							break;
						
						// something went wrong
						default:

							We2Connection.onOperationCompleted(We2Connection.OperationListener.ERROR, null, operationListener);
						
							break;
					}

				} catch (Exception e) {
					// Any failure, whether from the network or from parsing, reports ERROR and
					// passes the exception as the result, so the ID is not stored.
					Ln.v("Exception in sendRegistrationIdToBackend(): " + e);

					We2Connection.onOperationCompleted(We2Connection.OperationListener.ERROR, e, operationListener);
				}
			}


		});
	}

	/**
	 * Cancels a pending registration task before releasing the receiver. cancel(true) may
	 * interrupt the task while it is blocked in register.
	 */
	public void onDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			// unregisterReceiver throws if the receiver is not registered, so it goes last. The
			// catch keeps onDestroy from failing.
			GCMRegistrar.onDestroy(context.getApplicationContext());
			context.unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			Ln.e("> " + e.getMessage());
		}
	}

	/****************************************************
	 * Receiver that logs incoming push messages.
	 ****************************************************/
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Logs the action and the message extra. The wake lock is held only around the logging
			// of the new message.
			Ln.i("We2GCM().onReceive ACTION " + intent.getAction());

			String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);

			// Acquire a wake lock while handling the push notification
			WakeLocker.acquire( context.getApplicationContext() );

			Ln.i("onReceive New Message: " + newMessage);

			// Release the wake lock provided by the WakeLocker.
			WakeLocker.release();
		}
	};


}
