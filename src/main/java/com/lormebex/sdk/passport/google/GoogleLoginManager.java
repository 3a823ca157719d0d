package com.lormebex.sdk.passport.google;

import android.content.Context;

import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.LoginToken;

public class GoogleLoginManager {

    /**
     * Sign out of Google: the stored Google token is cleared.
     */
    public static void logout(Context ctx) {
        GoogleAccessToken.setCurrentAccessToken(new LoginToken(AccessTokenManager.TokenType.GOOGLE_TOKEN));
    }
}
