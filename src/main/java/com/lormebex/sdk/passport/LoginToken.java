package com.lormebex.sdk.passport;

import java.util.Date;

/**
 * A token of one type with its expiry. Its string form, "value:expiryMillis", is the one the
 * server sends and the one that is stored.
 */
public class LoginToken extends AccessTokenManager {

	final TokenType type;
	public final String token;
	final Date expires;

	public LoginToken(TokenType type) {
		this(type, null, null);
	}

	public LoginToken(TokenType type, String token, Date expires) {
		this.type = type;
		this.token = token;
		this.expires = expires;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return expires == null || !expires.after(new Date());
	}

	@Override
	public String toString() {
		return token + ":" + (expires == null ? 0 : expires.getTime());
	}

	/**
	 * Splits "value:expiryMillis[:more...]" into its parts, or throws SessionException.
	 */
	protected static String[] split(String text, int parts) throws SessionException {
		String[] fields = text == null ? new String[0] : text.split(":", -1);
		if (fields.length != parts || fields[0].isEmpty() || !fields[1].matches("\\d+")) {
			throw new SessionException("Malformed token: " + text);
		}
		return fields;
	}

	protected static Date expiry(String millis) {
		return new Date(Long.parseLong(millis));
	}
}
