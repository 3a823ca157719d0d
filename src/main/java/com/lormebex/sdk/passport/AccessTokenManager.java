package com.lormebex.sdk.passport;

import android.content.Context;

import com.lormebex.sdk.GumpSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the current token of each type, in memory and in the "gump_tokens" preferences, where
 * SessionManager.init() restores them from. The token classes extend it, so these statics are
 * also called through them.
 */
public class AccessTokenManager {

	public enum TokenType {
		GUMP_SESSION, FB_TOKEN, GOOGLE_TOKEN, LINE_TOKEN, WECHAT_TOKEN
	}

	static final String PREF_NAME = "gump_tokens";

	static final Map<TokenType, LoginToken> currentTokens = new HashMap<>();

	public static LoginToken getCurrentAccessToken(TokenType type) {
		return currentTokens.get(type);
	}

	/**
	 * A token without a value, such as new LoginToken(type), clears that type.
	 */
	public static void setCurrentAccessToken(LoginToken token) {
		Context ctx = GumpSDK.getApplicationContext();
		if (token.getToken() == null) {
			currentTokens.remove(token.type);
			ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(token.type.name()).commit();
		} else {
			currentTokens.put(token.type, token);
			ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(token.type.name(), token.toString()).commit();
		}
	}
}
