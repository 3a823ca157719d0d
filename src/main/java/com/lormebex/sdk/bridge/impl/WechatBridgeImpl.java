/*
 * Logs a user in through WeChat and passes the result to the Gump server. init registers the app
 * with GumpSDK.wechatId, and login sends an auth request tagged with a random state. onResp
 * accepts only the answer carrying that state, then uploads its code through checkWechatLogin. On
 * success the login is saved in GumpPreference, the session and WeChat tokens are stored, and both
 * GumpSDK.loginStateListener and the LoginCallback are told; each failure gives the callback -1.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.network.ApiManager;
import com.lormebex.sdk.network.ApiResponse;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.WeChatBridge;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.passport.LoginToken;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.UUID;

import rx.Subscriber;

public class WechatBridgeImpl implements WeChatBridge, IWXAPIEventHandler {
    private static final String TAG = "WechatBridgeImpl";
    private static final String SCOPE = "snsapi_userinfo";
    /**
     * The activity that owns the progress dialog; refreshContext replaces it when the game moves
     * to another activity.
     */
    private Activity context;
    private IWXAPI api;
    private LoginCallback callback;
    /**
     * State of the pending auth request, or null when none is pending, so a late or unrelated
     * answer is dropped.
     */
    private String state;
    /**
     * True from the start of an upload until its onCompleted or onError, so a second answer is not
     * uploaded while one is in flight.
     */
    private boolean isProcessing = false;

    @Override
    public void init(Activity activity) {
        this.context = activity;
        // init must run before login, because without an api, login reports -1 right away.
        api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), GumpSDK.wechatId, true);
        if (!api.registerApp(GumpSDK.wechatId)) {
            Logger.warn(TAG, "WeChat app registration failed, wechatId=" + GumpSDK.wechatId);
        }
    }

    @Override
    public boolean isInstallWX() {
        return api != null && api.isWXAppInstalled();
    }

    @Override
    public void refreshContext(Activity currentActivity) {
        this.context = currentActivity;
    }

    @Override
    public void login(LoginCallback loginCallback) {
        this.callback = loginCallback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = SCOPE;
        // A fresh random state for each request: a second login call replaces the first state, so
        // an answer to the first request no longer matches.
        req.state = UUID.randomUUID().toString();
        state = req.state;
        if (api == null || !api.sendReq(req, this)) {
            Logger.warn(TAG, "WeChat auth request could not be sent.");
            state = null;
            if (callback != null) {
                callback.onResult(-1);
            }
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            return;
        }
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        if (state == null || !state.equals(authResp.state)) {
            Logger.warn(TAG, "WeChat auth answer does not match the pending request.");
            return;
        }
        // Cleared before the upload, so the same answer can't be processed again.
        state = null;
        if (authResp.errCode != BaseResp.ErrCode.ERR_OK) {
            Logger.warn(TAG, "WeChat login error:" + authResp.errCode + " " + authResp.errStr);
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        if (isProcessing) {
            Logger.debug(TAG, "WeChat login result is being uploaded.The task is duplicated.");
            return;
        }
        checkWechatLogin(authResp.code);
    }

    private void checkWechatLogin(final String code) {
        isProcessing = true;
        // Shown on the context from init or refreshContext.
        final ProgressDialog pd = ProgressDialog.show(context, "", ResourceUtils.getString(context, "loading"));
        ApiManager.getInstance().loginWithWechat(code)
                .subscribe(new Subscriber<ApiResponse>() {
                    @Override
                    public void onCompleted() {
                        // Reset here and in onError, not in onNext.
                        isProcessing = false;
                        pd.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isProcessing = false;
                        pd.cancel();
                        Logger.warn(TAG, "WeChat login upload failed:" + e);
                        if (callback != null) {
                            callback.onResult(-1);
                        }
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        // 100000 is the server's success code, as in ResponseParser; any other
                        // code, or a null answer, is a failed login.
                        if (response == null || response.getCode() != 100000) {
                            if (callback != null) {
                                callback.onResult(-1);
                            }
                        } else {
                            GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                            GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                            GumpPreference.getInstance(context).setQuickUname(response.getUsername());
                            GumpPreference.getInstance(context).setGumpUid(response.getUid());
                            // The session string is expected as "value:expiryMillis"; a malformed
                            // one still gives a session, but one that is already expired.
                            GumpSessionKey sessionKey = GumpSessionKey.createFromString(response.getSessionKey());
                            GumpSessionKey.setCurrentAccessToken(sessionKey);
                            // The WeChat token stores the auth code, expiring expiresIn seconds
                            // from now; for example, expiresIn 7200 gives now plus 7,200,000 ms.
                            AccessTokenManager.setCurrentAccessToken(new LoginToken(AccessTokenManager.TokenType.WECHAT_TOKEN, code,
                                    new Date(System.currentTimeMillis() + response.getExpiresIn() * 1000)));
                            GumpSDK.productId = response.getUid();
                            // The game's listener is told before the bridge's own callback.
                            if (GumpSDK.loginStateListener != null) {
                                GumpUser user = new GumpUser();
                                user.setAccountType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                                user.setSessionKey(sessionKey);
                                user.setUid(response.getUid());
                                GumpSDK.loginStateListener.onLoginSuccess(user);
                            }
                            if (callback != null) {
                                callback.onResult(0);
                            }
                        }
                    }
                });
    }
}
