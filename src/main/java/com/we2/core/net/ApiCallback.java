/*
 * Declares a single callback that receives an API Error object.
 */
package com.we2.core.net;

public interface ApiCallback {
	void onApiError(com.we2.core.model.Error error);
}
