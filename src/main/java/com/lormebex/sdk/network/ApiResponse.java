package com.lormebex.sdk.network;

/**
 * A login answer of the server, filled from its JSON.
 */
public class ApiResponse {
	private int code;
	private String uid;
	private String username;
	private String sessionKey;
	private long expiresIn;

	public int getCode() {
		return code;
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
