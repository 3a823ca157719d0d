package com.lormebex.sdk.passport;

/**
 * A token string that can't be read.
 */
public class SessionException extends Exception {

	public SessionException(String message) {
		super(message);
	}
}
