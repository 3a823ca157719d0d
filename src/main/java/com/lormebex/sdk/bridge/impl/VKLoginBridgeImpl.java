/*
 * Signs a user into the SDK with a VK account. init writes VKSdk's static app id, API version and
 * login state by reflection, then restores any saved VK session; login either reuses a valid VK
 * token or opens the VK login screen, whose outcome comes back through handleActivityResult. Both
 * paths meet in checkVKLogin, which sends the VK token and user id to the server through
 * ApiManager, stores the returned account data in GumpPreference and GumpSessionKey, and reports
 * through the LoginCallback saved by the last login call. refreshContext must have supplied an
 * activity before that step, since it shows a dialog on it.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.network.ApiResponse;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.LoginBridge;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.LoginCallback;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.lang.reflect.Field;

import rx.Subscriber;

public class VKLoginBridgeImpl implements LoginBridge {
    private static final String TAG = "VKLoginBridgeImpl";
    /**
     * Set only by refreshContext; checkVKLogin uses it for its progress dialog and for
     * GumpPreference, so it must be non-null before a login reaches the server step.
     */
    private Activity context;
    /**
     * Replaced on every login call, even one that returns early, so results from
     * handleActivityResult go to the most recent caller.
     */
    private LoginCallback callback;
    /**
     * When true, automatic logins return at once without any callback; manual logins are
     * unaffected.
     */
    private boolean interruptAutoLogin = false;
    /**
     * True from the start of checkVKLogin until its request completes or fails; a VK result
     * arriving in that window is dropped.
     */
    private boolean isProcessing = false;

    @Override
    public void init(Activity activity) {
        try {
            // Field.set on a static field ignores its object argument, so passing VKSdk.class only
            // satisfies the signature.
            Field appIdField = VKSdk.class.getDeclaredField("sCurrentAppId");
            appIdField.setAccessible(true);
            appIdField.set(VKSdk.class, GumpSDK.vkId);
            Field apiVersionField = VKSdk.class.getDeclaredField("sCurrentApiVersion");
            apiVersionField.setAccessible(true);
            apiVersionField.set(VKSdk.class, "5.21");
            Field loginStateField = VKSdk.class.getDeclaredField("sCurrentLoginState");
            loginStateField.setAccessible(true);
            loginStateField.set(VKSdk.class, VKSdk.LoginState.Unknown);
            // Runs after the three fields above are written, so the session restore starts from
            // the app id, API version and Unknown state set here.
            VKSdk.wakeUpSession(activity.getApplicationContext());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshContext(Activity currentActivity) {
        this.context = currentActivity;
    }

    @Override
    public void login(Fragment holder, boolean autoLogin, LoginCallback callback) {
        // Stored before the interrupt check, so an interrupted auto login still replaces the
        // callback of an earlier call.
        this.callback = callback;
        if (autoLogin && interruptAutoLogin) {
            return;
        }
        VKAccessToken token = VKAccessToken.currentToken();
        // Three cases: valid VK token and unexpired Gump session gives callback 1 with no request;
        // valid VK token but missing or expired Gump session goes to the server; no or expired VK
        // token opens the VK login screen.
        if (token != null && !token.isExpired()) {
            if (GumpSessionKey.getCurrentAccessToken(AccessTokenManager.TokenType.GUMP_SESSION) != null && !GumpSessionKey.getCurrentAccessToken(AccessTokenManager.TokenType.GUMP_SESSION).isExpired()) {
                if (callback != null) {
                    callback.onResult(1);
                }
            } else {
                checkVKLogin(token.accessToken, token.userId);
            }
        } else {
            VKSdk.login(holder, "nohttps", "friends", "wall", "photos", "messages", "docs");
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns VKSdk's own verdict, letting the caller tell whether the result belonged to VK.
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                String accessToken = res.accessToken;
                String uid = res.userId;
                if (isProcessing) {
                    Logger.debug(TAG, "VK login result is being uploaded.The task is duplicated.");
                    return;
                }
                checkVKLogin(accessToken, uid);
            }

            @Override
            public void onError(VKError error) {
                if (callback != null) {
                    callback.onResult(-1);
                }
                Logger.warn(TAG, "Vk login error:" + error.errorMessage);
            }
        });
    }

    private void checkVKLogin(String accessToken, String uid) {
        // Set before the request starts, so a second VK result arriving during the upload is
        // ignored in onResult.
        isProcessing = true;
        final ProgressDialog pd = ProgressDialog.show(context, "", ResourceUtils.getString(context, "loading"));
        // Every path ends in exactly one of onCompleted or onError, each of which clears
        // isProcessing and cancels the dialog.
        ApiManager.getInstance().loginWithVk(accessToken, uid)
                .subscribe(new Subscriber<ApiResponse>() {
                    @Override
                    public void onCompleted() {
                        isProcessing = false;
                        pd.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isProcessing = false;
                        pd.cancel();
                        // Logging out of VK on failure means the next login finds no current token
                        // and shows the VK screen again rather than retrying the same token.
                        VKSdk.logout();
                        if (callback != null) {
                            callback.onResult(-1);
                        }
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        // A null response or any code other than 100000 is treated like a network
                        // failure.
                        if (response == null || response.getCode() != 100000) {
                            VKSdk.logout();
                            if (callback != null) {
                                callback.onResult(-1);
                            }
                        } else {
                            GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                            GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                            GumpPreference.getInstance(context).setQuickUname(response.getUsername());
                            GumpPreference.getInstance(context).setGumpUid(response.getUid());
                            // Once this session key is current, a later login with a still-valid
                            // VK token takes the callback-1 branch without contacting the server.
                            GumpSessionKey sessionKey = GumpSessionKey.createFromString(response.getSessionKey());
                            GumpSessionKey.setCurrentAccessToken(sessionKey);
                            GumpSDK.productId = response.getUid();
                            if (GumpSDK.loginStateListener != null) {
                                GumpUser user = new GumpUser();
                                user.setAccountType(GumpPreference.ACCOUNT_TYPE_VK);
                                user.setSessionKey(sessionKey);
                                user.setUid(response.getUid());
                                // The global listener hears about the login before the per-call
                                // callback receives 0.
                                GumpSDK.loginStateListener.onLoginSuccess(user);
                            }
                            if (callback != null) {
                                callback.onResult(0);
                            }
                        }
                    }
                });
    }

    @Override
    public void interruptAutoLogin(boolean interrupted) {
        // Only read by later login calls that pass autoLogin as true.
        interruptAutoLogin = interrupted;
    }
}
