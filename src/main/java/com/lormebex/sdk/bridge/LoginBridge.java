package com.lormebex.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.passport.LoginCallback;

public interface LoginBridge {
    /**
     * Prepare environment for social logins.
     *
     * @param activity Activity used to initialize the social platform sdk.
     */
    void init(Activity activity);

    /**
     * Refresh activity instance when current displayed activity instance changes.
     *
     * @param currentActivity Activity instance that's currently displayed in the foreground.
     */
    void refreshContext(Activity currentActivity);

    /**
     * Start login process of a certain social platform.
     *
     * @param holder The fragment that starts the platform login flow.
     * @param autoLogin Whether the login was started automatically.
     * @param callback For notifying the login result.
     */
    void login(Fragment holder, boolean autoLogin, LoginCallback callback);

    /**
     * Handle login result for social platforms that use android social sdks.
     * Result is delivered to the holder fragment in {@link Fragment#onActivityResult}, then it transfers the result to implementations
     * of this interface by means of calling this method.
     *
     * @param requestCode Request code from Fragment#onActivityResult
     * @param resultCode Result code from Fragment#onActivityResult
     * @param data Intent from Fragment#onActivityResult
     * @return True if the result is handled by this bridge instance, false otherwise.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Set whether the auto login process is interrupted.
     *
     * @param interrupted Whether the auto login process is interrupted or not.
     */
    void interruptAutoLogin(boolean interrupted);
}
