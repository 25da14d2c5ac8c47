package com.we2.core.activities;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.we2.core.services.We2SpiceService;

// Activity that has a Robospice Manager
public class We2SpiceActivity extends Activity {

	/**
	 * start and shouldStop follow onStart and onStop, as in We2BaseSpiceFragment.
	 */
	private SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);

	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
	}

	@Override
	protected void onStop() {
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}
}
