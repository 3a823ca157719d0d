/*
 * Loads the tokens saved by AccessTokenManager back into its in-memory map. init clears the map,
 * reads the string stored under each TokenType name in the "gump_tokens" preferences, and parses
 * it with the factory for that type. It needs GumpSDK's application context to be available.
 */
package com.lormebex.sdk.passport;

import android.content.SharedPreferences;
import android.content.Context;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.passport.AccessTokenManager.TokenType;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.util.Logger;

/**
 * Restores the tokens that AccessTokenManager stored.
 */
public class SessionManager {

	private static final SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * Replaces the tokens in memory by the stored ones; a stored string that can't be read is
	 * skipped.
	 */
	public void init() {
		SharedPreferences prefs = GumpSDK.getApplicationContext()
				.getSharedPreferences(AccessTokenManager.PREF_NAME, Context.MODE_PRIVATE);
		// Cleared first, so a token held only in memory and not in preferences is gone after init.
		AccessTokenManager.currentTokens.clear();
		for (TokenType type : TokenType.values()) {
			String text = prefs.getString(type.name(), null);
			if (text == null) {
				continue;
			}
			try {
				// Any token in memory for this type is replaced by the parsed one.
				AccessTokenManager.currentTokens.put(type, parse(type, text));
			} catch (SessionException e) {
				Logger.warn("SessionManager", e.getMessage());
			}
		}
	}

	private LoginToken parse(TokenType type, String text) throws SessionException {
		switch (type) {
			case FB_TOKEN:
				return FBAccessToken.createAccessTokenFromString(text);
			case GOOGLE_TOKEN:
				return GoogleAccessToken.createAccessTokenFromString(text);
			case LINE_TOKEN:
				return LineAccessToken.createAccessTokenFromString(text);
			default:
				// GUMP_SESSION and WECHAT_TOKEN share the plain format: "abc:5000" gives value
				// "abc" expiring 5000 ms after the epoch, while "abc" or "a:1:2" throws and is
				// skipped. WECHAT_TOKEN comes back as a plain LoginToken.
				String[] fields = LoginToken.split(text, 2);
				return type == TokenType.GUMP_SESSION
						? new GumpSessionKey(fields[0], LoginToken.expiry(fields[1]))
						: new LoginToken(type, fields[0], LoginToken.expiry(fields[1]));
		}
	}
}
