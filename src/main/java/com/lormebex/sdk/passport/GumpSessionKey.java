package com.lormebex.sdk.passport;

import java.util.Date;

/**
 * The session of the Gump server.
 */
public class GumpSessionKey extends LoginToken {

	public GumpSessionKey(String token, Date expires) {
		super(TokenType.GUMP_SESSION, token, expires);
	}

	/**
	 * A malformed string gives a session that is already expired.
	 */
	public static GumpSessionKey createFromString(String text) {
		try {
			String[] fields = split(text, 2);
			return new GumpSessionKey(fields[0], expiry(fields[1]));
		} catch (SessionException e) {
			return new GumpSessionKey(text, new Date(0));
		}
	}
}
