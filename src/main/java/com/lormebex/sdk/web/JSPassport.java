/*
 * Exposes methods to JavaScript in a WebView login page, so the page can hand back the result of a
 * web login and read SDK identifiers. closeWin dispatches on the loginType fixed at construction
 * to one of three handlers. Each handler records the login type and uid, parses the page's access
 * token into the matching provider token, and stores that token and the session key as current. It
 * then posts to the main thread to notify GumpSDK.loginStateListener and finish the Activity.
 * getAppId, getChannelId and getDeviceId return values for the page to read.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.SessionException;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;

public class JSPassport {

    private static final String TAG = "JSPassport";
    /**
     * Cast to Activity when the login finishes, so an Activity must be passed; its main looper
     * also runs the completion work.
     */
    private Context context;
    /**
     * Chooses which provider closeWin handles; a value matching none of the three cases makes
     * closeWin do nothing, and the page stays open.
     */
    private int loginType;

    public JSPassport(Context context, int loginType) {
        this.context = context;
        this.loginType = loginType;
    }

    @JavascriptInterface
    public void closeWin(final String uid, final String accessToken,
                         final String sessionKey) {
        Logger.error(TAG, "closeWin:" + loginType);
        switch (loginType) {
            case GumpPreference.ACCOUNT_TYPE_FB:
                fbLoginWork(uid, accessToken, sessionKey);
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                googleLoginWork(uid, accessToken, sessionKey);
                break;
            case GumpPreference.ACCOUNT_TYPE_LINE:
                lineLoginWork(uid, accessToken, sessionKey);
                break;
            default:
                break;
        }
    }

    /**
     * Called from JS after a LINE login; stores the login and closes the web view.
     */
    private void lineLoginWork(final String uid, final String accessToken, final String sessionKey) {
        // Preferences and productId are written before any parsing, so if creating the token or
        // the session key throws SessionException they stay updated while the current tokens are
        // not both set, the listener is not told and the Activity stays open.
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        GumpPreference.getInstance(context).setGumpUid(uid);
        GumpSDK.productId = uid;
        try {
            final LineAccessToken lat = LineAccessToken.createAccessTokenFromString(accessToken);

            // Pushes the WebView's in-memory cookies to persistent storage before the page is
            // closed.
            CookieSyncManager.createInstance(context).sync();

            LineAccessToken.setCurrentAccessToken(lat);
            final GumpSessionKey gsk = GumpSessionKey.createFromString(sessionKey);
            GumpSessionKey.setCurrentAccessToken(gsk);

            // 处理监听
            Handler mainHandler = new Handler(context.getMainLooper());
            // JavascriptInterface methods are called on a WebView background thread, so the
            // listener call and finish are posted to the main looper instead of running here.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setUid(uid);
                        gumpUser.setSessionKey(gsk);
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }
                    ((Activity) context).finish();
                }
            };
            mainHandler.post(myRunnable);

        } catch (SessionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from JS after a facebook login; stores the login and closes the web view.
     */
    private void fbLoginWork(final String uid, final String accessToken, final String sessionKey) {
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        GumpPreference.getInstance(context).setGumpUid(uid);
        GumpSDK.productId = uid;
        try {
            // Same sequence as lineLoginWork, with the token parsed as an FBAccessToken; a
            // SessionException stops it after the preferences and productId have been written.
            final FBAccessToken fbat = FBAccessToken.createAccessTokenFromString(accessToken);

            CookieSyncManager.createInstance(context).sync();

            FBAccessToken.setCurrentAccessToken(fbat);
            final GumpSessionKey gsk = GumpSessionKey.createFromString(sessionKey);
            GumpSessionKey.setCurrentAccessToken(gsk);
            // 处理监听
            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setUid(uid);
                        gumpUser.setSessionKey(gsk);
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }
                    ((Activity) context).finish();
                }
            };
            mainHandler.post(myRunnable);

        } catch (SessionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from JS after a google login; stores the login and closes the web view.
     */
    private void googleLoginWork(final String uid, String accessToken, final String sessionKey) {
        Logger.error(TAG, "google Token received");

        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        GumpPreference.getInstance(context).setGumpUid(uid);
        GumpSDK.productId = uid;

        try {
            // Same sequence again for Google: the token becomes the current GoogleAccessToken and
            // the listener receives ACCOUNT_TYPE_GOOGLE.
            final GoogleAccessToken gat = GoogleAccessToken.createAccessTokenFromString(accessToken);

            CookieSyncManager.createInstance(context).sync();

            GoogleAccessToken.setCurrentAccessToken(gat);
            final GumpSessionKey gsk = GumpSessionKey.createFromString(sessionKey);
            GumpSessionKey.setCurrentAccessToken(gsk);
            // 处理监听
            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setUid(uid);
                        gumpUser.setSessionKey(gsk);
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }
                    ((Activity) context).finish();
                }
            };
            mainHandler.post(myRunnable);

        } catch (SessionException e) {
            e.printStackTrace();
        }

    }

    /**
     * These getters read GumpSDK's static fields and DeviceUtils on every call, so the page sees
     * the values current at that moment.
     */
    @JavascriptInterface
    public String getAppId() {
        return GumpSDK.appId;
    }

    @JavascriptInterface
    public String getChannelId() {
        return GumpSDK.channelId;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return DeviceUtils.getDeviceId();
    }
}
