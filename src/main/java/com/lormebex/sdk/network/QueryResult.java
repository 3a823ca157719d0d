package com.lormebex.sdk.network;

/**
 * A result code of the server, filled from its JSON.
 */
public class QueryResult {
	private int code;

	public int getCode() {
		return code;
	}
}
