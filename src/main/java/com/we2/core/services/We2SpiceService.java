package com.we2.core.services;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;
import com.we2.core.model.persisters.InFileUserObjectPersister;

/**
 * The SpiceService the SpiceManagers of the app run on. Its cache keeps String results and User
 * results in files.
 */
public class We2SpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new InFileStringObjectPersister(application));
		cacheManager.addPersister(new InFileUserObjectPersister(application));
		return cacheManager;
	}
}
