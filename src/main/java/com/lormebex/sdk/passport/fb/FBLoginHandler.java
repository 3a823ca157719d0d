/*
 * Sends a Facebook access token to the server through ApiManager and, when the reply reports
 * success, records the login in GumpPreference, GumpSDK and the current GumpSessionKey before
 * notifying listeners. login refuses to start a second upload while the loginInProgress flag is
 * set; performLogin sets it, and the subscriber's onCompleted or onError clears it. Any failure,
 * whether a network error or a reply without the success code, resets the Facebook token and
 * cookies through clearFacebookSession and reports -1 to the callback; success reports 0.
 */
package com.lormebex.sdk.passport.fb;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.network.ApiResponse;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.passport.LoginToken;
import com.lormebex.sdk.web.CookiesUtility;

import rx.Subscriber;

/**
 * Uploads a facebook login result to the gump server.
 */
public class FBLoginHandler {
    private static final String LOG_TAG = FBLoginHandler.class.getSimpleName();
    /**
     * Used for the progress dialog, the preferences and the cookie clearing, so it must be a live
     * Activity while an upload runs.
     */
    private Activity activity;

    public FBLoginHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    private static final String TAG = "FBLoginHandler";

    /**
     * Cleared only in onCompleted or onError, so a login call made while a request is pending is
     * dropped and its callback never runs.
     */
    private boolean loginInProgress = false;

    /**
     * the login method is responsible for uploading the login result got from facebook server to the gump server
     *
     * @param token    the token got from the facebook SDK
     * @param callback the callback which will be invoked after the token result is uploaded
     */
    public void login(final String token, final LoginCallback callback) {
        if (loginInProgress) {
            Logger.info(TAG, "FB login result is being uploaded,the task is duplicated.");
            return;
        }
        performLogin(token, callback);
    }

    /**
     * clear the facebook session
     *
     * @param activity the activity whose application context is used to clear the facebook cookies
     */
    public static void clearFacebookSession(Activity activity) {
        // Replaces the current Facebook token with an empty FB_TOKEN LoginToken and then removes
        // the Facebook cookies, so the next login starts without the old session.
        FBAccessToken.setCurrentAccessToken(new LoginToken(AccessTokenManager.TokenType.FB_TOKEN));
        CookiesUtility.clearFacebookCookies(activity.getApplicationContext());
    }

    private void performLogin(final String token, final LoginCallback callback) {
        // The dialog is cancelled in both onCompleted and onError, so it closes whichever way the
        // request ends.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
        loginInProgress = true;

        ApiManager.getInstance().loginWithFacebook(token).subscribe(new Subscriber<ApiResponse>() {

            @Override
            public void onCompleted() {
                loginInProgress = false;
                progressDialog.cancel();
            }

            @Override
            public void onError(Throwable e) {
                loginInProgress = false;
                progressDialog.cancel();

                //fail
                clearFacebookSession(activity);
                if (callback != null) {
                    callback.onResult(-1);
                }
            }

            @Override
            public void onNext(ApiResponse apiResponse) {
                handleResponse(apiResponse);
            }

            public void handleResponse(ApiResponse response) {
                Logger.error(TAG, "/v5/facebook/checklogin.do response:"
                        + response);
                // Only a non-null reply with code 100000 counts as success; any other code, or a
                // null reply, takes the else branch, which clears the Facebook session and reports
                // -1.
                if (response != null && response.getCode() == 100000) {
                    GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
                    GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
                    GumpPreference.getInstance(activity).setQuickUname(
                            response.getUsername());
                    GumpPreference.getInstance(activity).setGumpUid(
                            response.getUid());
                    // The server uid is stored both in preferences and in GumpSDK.productId, so
                    // other SDK code reads the same id.
                    GumpSDK.productId = response.getUid();
                    // The session key string from the reply becomes the current GumpSessionKey,
                    // and the same object is handed to the login listener below.
                    GumpSessionKey gsk = GumpSessionKey
                            .createFromString(response.getSessionKey());
                    GumpSessionKey.setCurrentAccessToken(gsk);

                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
                        gumpUser.setSessionKey(gsk);
                        gumpUser.setUid(response.getUid());
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }

                    Logger.info(TAG, "activity is "
                            + (activity == null ? "" : "not ") + "null");
                    // The callback runs after the listener and after every store above, so it sees
                    // the finished login.
                    if (callback != null) {
                        callback.onResult(0);
                    }
                } else {
                    clearFacebookSession(activity);
                    if (callback != null) {
                        callback.onResult(-1);
                    }
                }
            }
        });
    }
}
