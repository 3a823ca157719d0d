package com.lormebex.sdk.bridge;

import android.app.Activity;

import com.lormebex.sdk.passport.LoginCallback;

public interface WeChatBridge {
    /**
     * Prepare environment for wechat logins.
     *
     * @param activity Activity used to initialize the wechat sdk.
     */
    void init(Activity activity);

    /**
     * Check wechat installation status.
     *
     * @return True if installed,false otherwise.
     */
    boolean isInstallWX();

    /**
     * Refresh activity instance when current displayed activity instance changes.
     *
     * @param currentActivity Activity instance that's currently displayed in the foreground.
     */
    void refreshContext(Activity currentActivity);

    /**
     * Start login process with WeChat.
     *
     * @param loginCallback For notifying the login result.
     */
    void login(LoginCallback loginCallback);
}
