package com.lormebex.sdk.passport;

/**
 * Result of a provider login: 0 success, -1 failure, 1 a valid provider login whose session is
 * still to be checked.
 */
public interface LoginCallback {
	void onResult(int result);
}
