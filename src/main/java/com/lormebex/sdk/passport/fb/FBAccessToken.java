/*
 * A Facebook token of type FB_TOKEN, built only from its stored "value:expiryMillis" string, with
 * a typed getter for the current one.
 */
package com.lormebex.sdk.passport.fb;

import com.lormebex.sdk.passport.LoginToken;
import com.lormebex.sdk.passport.SessionException;

import java.util.Date;

public class FBAccessToken extends LoginToken {

	FBAccessToken(String token, Date expires) {
		super(TokenType.FB_TOKEN, token, expires);
	}

	public static FBAccessToken createAccessTokenFromString(String text) throws SessionException {
		String[] fields = split(text, 2);
		return new FBAccessToken(fields[0], expiry(fields[1]));
	}

	/**
	 * Gives null when no Facebook token is set; the cast holds for tokens made by this class's
	 * factory.
	 */
	public static FBAccessToken getCurrentAccessToken() {
		return (FBAccessToken) getCurrentAccessToken(TokenType.FB_TOKEN);
	}
}
