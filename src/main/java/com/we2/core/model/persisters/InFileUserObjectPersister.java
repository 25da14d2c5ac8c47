/*
 * Stores one User per cache key as a UTF-8 JSON text file for RoboSpice and reads it back through
 * the User(JSONObject) constructor. The base persister decides which file belongs to a key and
 * whether saving runs asynchronously. Only User.class is accepted.
 */
package com.we2.core.model.persisters;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.we2.core.model.User;
import com.we2.ln.Ln;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InFileUserObjectPersister extends InFileObjectPersister<User> {

	public InFileUserObjectPersister(Application application) throws CacheCreationException{
		super(application, User.class);
	}
	
	@Override
	public User saveDataToCacheAndReturnData(final User data, final Object cacheKey) throws CacheSavingException {
        Ln.v("Saving User %s into cacheKey = %s", data.toString(), cacheKey);
        
		try {
            // Returns the same data instance at once. In async mode the write may not have
            // finished yet, and JSON or IO failures inside the thread are only logged. On the
            // inline path any exception is rethrown as CacheSavingException.
            if (isAsyncSaveEnabled()) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.writeStringToFile(getCacheFile(cacheKey), data.toJson().toString(), "UTF-8");
                        } catch (JSONException e) {
                            Ln.e(e, "An error occured on saving request %s data asynchronously", cacheKey);
                        } catch (IOException io) {
                        	Ln.e(io, "An error occured on saving request %s data asynchronously", cacheKey);
                        }
                    }
                }.start();
            } else {
                FileUtils.writeStringToFile(getCacheFile(cacheKey), data.toJson().toString(), "UTF-8");
            }
	    } catch (Exception e) {
	    	throw new CacheSavingException(e);
	    }
		
		return data;
	}

	@Override
	public boolean canHandleClass(Class<?> clazz) {
		 return clazz.equals(User.class);
	}

	@Override
	protected User readCacheDataFromFile(File cacheFile)
			throws CacheLoadingException {
	    User result = null;
	    // A missing file is a cache miss and yields null rather than an exception.
	    if (cacheFile.exists()) {
            // The age of the entry is computed only for the log line; no expiry is decided here.
            long timeInCache = System.currentTimeMillis() - cacheFile.lastModified();
            Ln.d("file %s in cache: %s ms", cacheFile.getAbsolutePath(), timeInCache);
	        String userJsonStr = null;
	        // Unparseable JSON and a file that vanishes between the exists check and the read both
	        // log and return null. Any other failure is wrapped in CacheLoadingException.
	        try {
	        	userJsonStr = FileUtils.readFileToString(cacheFile, "UTF-8");
	        	
                result = new User(new JSONObject(userJsonStr));
			} catch (JSONException e) {
				Ln.e(e, "Error parsing %s", userJsonStr);
			} catch (FileNotFoundException e) {
				Ln.e(e, "file %s does not exists", cacheFile.getAbsolutePath());
			} catch (Exception e) {
                throw new CacheLoadingException(e);
            } 
	      } else {
	    	  Ln.v("file %s does not exists", cacheFile.getAbsolutePath());
	      }
	      
	      return result;
	}


}
