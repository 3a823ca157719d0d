/*
 * Sends a LINE token to the server through ApiManager and turns the JSON reply into stored login
 * state. login refuses to start while loginInProgress is set; performLogin sets the flag and picks
 * whether to send the access token or the refresh token, and the subscriber clears the flag when
 * the request completes or fails. ResponseParser reads the reply into a LoginResponse and an
 * optional new LineAccessToken. A usable LoginResponse updates GumpPreference, GumpSDK and the
 * current GumpSessionKey and reports 0, while any failure resets the LINE token through
 * clearLineToken and reports -1.
 */
package com.lormebex.sdk.passport.line;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginResponse;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.passport.LoginToken;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * Uploads a LINE login result to the gump server.
 */
public class LineLoginHandler {

    private static final String TAG = "LineLoginHandler";

    private Activity activity;

    public LineLoginHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Cleared only by onCompleted or onError, so a login call made while a request is pending is
     * ignored and its callback never runs.
     */
    private boolean loginInProgress = false;

    /**
     * the login method is responsible for uploading the LINE login result to the gump server
     *
     * @param lat      the LINE access token
     * @param callback the callback which will be invoked after the token result is uploaded
     */
    public void login(LineAccessToken lat, LoginCallback callback) {
        if (loginInProgress) {
            Logger.info(TAG, "LINE login result is being uploaded,the task is duplicated.");
            return;
        }
        performLogin(lat, callback);
    }

    /**
     * clear the LINE token
     */
    public static void clearLineToken() {
        // Replaces the current LINE token with an empty LINE_TOKEN LoginToken; every failure path
        // in performLogin calls this.
        LineAccessToken.setCurrentAccessToken(new LoginToken(AccessTokenManager.TokenType.LINE_TOKEN));
    }

    private void performLogin(LineAccessToken lat, final LoginCallback callback) {
        loginInProgress = true;
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));

        // an expired token is sent as a refresh token instead
        String accessToken = "";
        String refreshToken = "";
        // Only one of the two strings is filled, so the server gets either an access token or a
        // refresh token, never both, along with the uid; lat must not be null, since isExpired is
        // called on it directly.
        if (lat.isExpired()) {
            refreshToken = lat.getRefreshToken();
        } else {
            accessToken = lat.getToken();
        }

        ApiManager.getInstance().loginWithLine(accessToken,
                refreshToken, lat.getUid()).subscribe(new Subscriber<ResponseBody>() {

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
                clearLineToken();
                if (callback != null) {
                    callback.onResult(-1);
                }
            }

            @Override
            public void onNext(ResponseBody t) {
                handleResponse(t);
            }

            public void handleResponse(ResponseBody responseBody) {
                JSONObject response = null;
                // A body that cannot be read or is not valid JSON leaves response null, which
                // falls through to the outer else and reports -1.
                try {
                    response = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    LoginResponse loginResponse = ResponseParser
                            .parseLoginResponse(response);

                    // A LINE token found in the reply is stored before the login result is
                    // checked; if parseLoginResponse returned null, the else branch below then
                    // clears it again through clearLineToken.
                    LineAccessToken lineAccessToken = ResponseParser
                            .parseLineToken(response);
                    if (lineAccessToken != null) {
                        LineAccessToken.setCurrentAccessToken(lineAccessToken);
                    }

                    // Preferences, the current session key and GumpSDK.productId are all written
                    // before the listener and the callback run, so both see the finished login.
                    if (loginResponse != null) {
                        GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpPreference.getInstance(activity).setQuickUname(
                                loginResponse.username);
                        GumpPreference.getInstance(activity).setGumpUid(
                                loginResponse.uid);
                        GumpSessionKey gsk = GumpSessionKey
                                .createFromString(loginResponse.sessionKey);
                        GumpSessionKey.setCurrentAccessToken(gsk);
                        GumpSDK.productId = loginResponse.uid;

                        if (GumpSDK.loginStateListener != null) {
                            GumpUser gumpUser = new GumpUser();
                            gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                            gumpUser.setSessionKey(gsk);
                            gumpUser.setUid(loginResponse.uid);
                            GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                        }

                        Logger.info(TAG, "activity is "
                                + (activity == null ? "" : "not ") + "null");
                        if (callback != null) {
                            callback.onResult(0);
                        }
                    } else {
                        clearLineToken();
                        if (callback != null) {
                            callback.onResult(-1);
                        }
                    }
                } else {
                    // Reached when the body could not be turned into a JSONObject.
                    clearLineToken();
                    if (callback != null) {
                        callback.onResult(-1);
                    }
                }
            }
        });
    }
}
