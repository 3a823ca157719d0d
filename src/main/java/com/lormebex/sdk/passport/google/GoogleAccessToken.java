/*
 * A Google token of type GOOGLE_TOKEN. Its constructor is package-private, so outside its package
 * it is made only from a "value:expiryMillis" string, and a malformed string throws
 * SessionException.
 */
package com.lormebex.sdk.passport.google;

import com.lormebex.sdk.passport.LoginToken;
import com.lormebex.sdk.passport.SessionException;

import java.util.Date;

public class GoogleAccessToken extends LoginToken {

	GoogleAccessToken(String token, Date expires) {
		super(TokenType.GOOGLE_TOKEN, token, expires);
	}

	public static GoogleAccessToken createAccessTokenFromString(String text) throws SessionException {
		String[] fields = split(text, 2);
		return new GoogleAccessToken(fields[0], expiry(fields[1]));
	}
}
