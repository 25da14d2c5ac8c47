package com.we2.core.activities;

import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;
import com.we2.core.services.We2SpiceService;

// FragmentActivity that has a Robospice Manager
public class We2SpiceFragmentActivity extends FragmentActivity {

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
