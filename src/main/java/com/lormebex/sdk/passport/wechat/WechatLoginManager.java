package com.lormebex.sdk.passport.wechat;

import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.LoginToken;

public class WechatLoginManager {

    /**
     * @return the current WeChat token, or null
     */
    public static LoginToken getCurrent() {
        return AccessTokenManager.getCurrentAccessToken(AccessTokenManager.TokenType.WECHAT_TOKEN);
    }

    /**
     * Sign out of WeChat: the given token, empty, replaces the current one.
     */
    public static void logout(LoginToken token) {
        AccessTokenManager.setCurrentAccessToken(token);
    }
}
