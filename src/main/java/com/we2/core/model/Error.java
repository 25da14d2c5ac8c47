package com.we2.core.model;

/**
 * An error reported by the API or by a local check: a code and a message to show.
 */
public class Error {

	private int code;
	private String message;

	public Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return String.format("code=%s, message=%s", code, message);
	}
}
