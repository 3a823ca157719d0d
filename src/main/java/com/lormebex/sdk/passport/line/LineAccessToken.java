/*
 * Holds a LINE login token together with its refresh token and LINE user id, and converts it to
 * and from one colon-joined string. createAccessTokenFromString reads four fields in the order
 * token, expiry, refresh token, uid. toString appends the last two fields to the base form, so the
 * output reads back through the same parser.
 */
package com.lormebex.sdk.passport.line;

import com.lormebex.sdk.passport.LoginToken;
import com.lormebex.sdk.passport.SessionException;

import java.util.Date;

/**
 * A LINE token; its string form is "value:expiryMillis:refreshToken:lineUserId".
 */
public class LineAccessToken extends LoginToken {

	private final String refreshToken;
	private final String uid;

	LineAccessToken(String token, Date expires, String refreshToken, String uid) {
		super(TokenType.LINE_TOKEN, token, expires);
		this.refreshToken = refreshToken;
		this.uid = uid;
	}

	public static LineAccessToken createAccessTokenFromString(String text) throws SessionException {
		String[] fields = split(text, 4);
		return new LineAccessToken(fields[0], expiry(fields[1]), fields[2], fields[3]);
	}

	/**
	 * The cast assumes the token stored under LINE_TOKEN was created as a LineAccessToken.
	 */
	public static LineAccessToken getCurrentAccessToken() {
		return (LineAccessToken) getCurrentAccessToken(TokenType.LINE_TOKEN);
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUid() {
		return uid;
	}

	@Override
	public String toString() {
		// The field order here must match the indexes in createAccessTokenFromString, or a stored
		// token would come back with its fields swapped.
		return super.toString() + ":" + refreshToken + ":" + uid;
	}
}
