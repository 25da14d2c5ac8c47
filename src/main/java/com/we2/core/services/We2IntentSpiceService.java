/*
 * Runs as an IntentService that starts a RoboSpice SpiceManager bound to We2SpiceService with the
 * application context. The start happens in onStart and again in onHandleIntent if still needed,
 * and subclasses reach the manager through getSpiceManager.
 */
package com.we2.core.services;

import android.app.IntentService;
import android.content.Intent;

import com.octo.android.robospice.SpiceManager;

public class We2IntentSpiceService extends IntentService {
    private SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);

	public We2IntentSpiceService(String name) {
		super(name);
	}

    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The isStarted check keeps a second start from being issued when onStart has already run.
		if(!spiceManager.isStarted()) {
			spiceManager.start(getApplicationContext());
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onStart(Intent intent, int startId) {
		if(!spiceManager.isStarted()) {
			spiceManager.start(getApplicationContext());
		}	
		super.onStart(intent, startId);
	}
}
