package com.we2.core.net;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.merchant.Host;

/**
 * The answer of one library call, as its RequestListener or OperationListener gets it; await
 * runs the main looper until it came.
 */
public class Answer<T> implements RequestListener<T>, We2Connection.OperationListener {

	private volatile boolean done;
	public T value;
	public SpiceException failure;
	public int code = -1;
	public Object object;

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		failure = spiceException;
		done = true;
	}

	@Override
	public void onRequestSuccess(T result) {
		value = result;
		done = true;
	}

	@Override
	public void onOperationCompleted(int operationCode, Object result) {
		code = operationCode;
		object = result;
		done = true;
	}

	public Answer<T> await(String what) {
		Host.waitFor(what, () -> done);
		return this;
	}

	/** The value a RequestListener got; a failure fails the test. */
	public T get(String what) {
		await(what);
		if (failure != null) {
			throw new AssertionError(what, failure);
		}
		return value;
	}
}
