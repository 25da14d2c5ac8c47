/*
 * Decides, once the activity is created, whether to show the inactive-employee layout or send the
 * user on to TabsActivity. It asks the server for the main user's employee info through the spice
 * manager. On success it rebuilds the main user from the JSON and copies its active value; on a
 * request failure or a parse error it keeps the value already stored. Both paths then show the
 * layout unless the active value is 2, in which case they open the tabs.
 */
package com.we2.merchant.activity;

import android.content.Intent;
import android.os.Bundle;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.We2CoreApp;
import com.we2.core.model.User;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeInactiveActivity extends BaseActivity {

	public static final String extra = "EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		We2Server.getEmployeeInfoMerchant(We2CoreApp.getMainUser(getApplicationContext()).getId(), true, getApplicationContext(), getSpiceManager(), new RequestListener<String>() {

			@Override
			public void onRequestSuccess(String result) {
				User user = null;

				try {
					JSONObject uObj = new JSONObject(result).getJSONObject("getEmployeeInfoMerchant");
					user = new User(uObj);
				} catch (JSONException e) {
					Ln.e(e, "Error getEmployeeInfoMerchant from %s", result);
					// A response that fails to parse counts as a failed request.
					onRequestFailure(null);
					return;
				}

				We2Application.initMainUser(getApplicationContext(), user);
				Ln.d("User active --> %s", user.getActive());
				// Copied again after initMainUser so that the stored main user, which the check
				// below reads, carries the freshly received active value.
				We2CoreApp.getMainUser(getApplicationContext()).setActive(user.getActive());
				if (We2CoreApp.getMainUser(getApplicationContext()).getActive() != 2) {
					setContent();
				}
				else {
					goToApp();
				}
			}

			@Override
			public void onRequestFailure(SpiceException arg0) {
				// Fall back to the active state already stored for the main user
				if (We2CoreApp.getMainUser(getApplicationContext()).getActive() != 2) {
					setContent();
				}
				else {
					goToApp();
				}
			}
		});

	}

	private void setContent() {
		setContentView(com.we2.merchant.R.layout.activity_employee_inactive);
	}

	private void goToApp() {
		// CLEAR_TOP removes activities above an existing TabsActivity in the task, and finish
		// removes this screen so Back does not return here.
		Intent intent = new Intent(this, TabsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
