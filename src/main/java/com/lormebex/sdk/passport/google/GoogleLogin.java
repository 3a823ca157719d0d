/*
 * Sends a Google token to the Gump server through ApiManager.loginWithGoogle and applies the
 * answer. On success it records the Google login in GumpPreference, sets GumpSDK.productId, stores
 * the Gump session and tells GumpSDK.loginStateListener before the callback. On an error or a
 * non-success answer it calls GoogleLoginManager.logout and gives the callback -1. A progress
 * dialog covers the request.
 */
package com.lormebex.sdk.passport.google;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.network.ApiResponse;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.util.ResourceUtils;

import rx.Subscriber;

/**
 * Uploads a stored Google token to the gump server.
 */
public class GoogleLogin {
    /**
     * Used for the progress dialog, the preferences and the logout.
     */
    private Activity activity;

    public GoogleLogin(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param token    the Google token
     * @param callback gets 0 when the server accepted the token, -1 otherwise
     */
    public void login(String token, final LoginCallback callback) {
        // Cancelled in onCompleted or onError, so after a rejected answer it stays up until
        // onCompleted.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));

        ApiManager.getInstance().loginWithGoogle(token).subscribe(new Subscriber<ApiResponse>() {
            @Override
            public void onCompleted() {
                progressDialog.cancel();
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.cancel();
                GoogleLoginManager.logout(activity);
                if (callback != null) {
                    callback.onResult(-1);
                }
            }

            @Override
            public void onNext(ApiResponse response) {
                // 100000 is the success code; any other code counts as a failed login, as does a
                // null answer.
                if (response == null || response.getCode() != 100000) {
                    GoogleLoginManager.logout(activity);
                    if (callback != null) {
                        callback.onResult(-1);
                    }
                    return;
                }
                GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                GumpPreference.getInstance(activity).setQuickUname(response.getUsername());
                GumpPreference.getInstance(activity).setGumpUid(response.getUid());
                GumpSDK.productId = response.getUid();
                // A malformed session string still gives a key, already expired, so the login goes
                // on.
                GumpSessionKey gsk = GumpSessionKey.createFromString(response.getSessionKey());
                // Saved through AccessTokenManager under GUMP_SESSION, in memory and in
                // preferences, before the listener hears of the login; unlike the WeChat bridge,
                // no provider token is stored here.
                GumpSessionKey.setCurrentAccessToken(gsk);

                if (GumpSDK.loginStateListener != null) {
                    GumpUser gumpUser = new GumpUser();
                    gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                    gumpUser.setSessionKey(gsk);
                    gumpUser.setUid(response.getUid());
                    GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                }
                if (callback != null) {
                    callback.onResult(0);
                }
            }
        });
    }
}
