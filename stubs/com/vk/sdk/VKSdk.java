/*
 * Stand-in for the VK Android SDK (com.vk.sdk). The real SDK signs the user in through the
 * VK app or VK's web login, neither of which exists here, so this keeps only what
 * VKLoginBridgeImpl uses: the fields it sets by reflection, session restore, the request to
 * the VK app, the reading of the app's answer and logout.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vk.sdk.api.VKError;

public class VKSdk {
    /** Request code of the VK app authorization; onActivityResult only handles this one. */
    public static final int VK_REQUEST_CODE = 6547;

    /** What the VK app is asked to do. */
    public static final String ACTION_SDK_AUTH = "com.vkontakte.android.action.SDK_AUTH";
    public static final String VK_APP_PACKAGE = "com.vkontakte.android";

    static final String PREFS_NAME = "vk_sdk";
    static final String PREF_TOKEN = "access_token";

    public enum LoginState { Unknown, LoggedOut, LoggedIn }

    // Set by VKLoginBridgeImpl.init through reflection.
    private static int sCurrentAppId;
    private static String sCurrentApiVersion;
    private static LoginState sCurrentLoginState = LoginState.Unknown;

    private static Context sContext;
    private static VKAccessToken sCurrentToken;

    private VKSdk() {
    }

    /**
     * Restores the token stored by an earlier login. The context is kept for the preferences
     * that login and logout write.
     */
    public static void wakeUpSession(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String stored = prefs().getString(PREF_TOKEN, null);
        sCurrentToken = VKAccessToken.fromStoredString(stored);
        sCurrentLoginState = sCurrentToken != null && !sCurrentToken.isExpired()
                ? LoginState.LoggedIn : LoginState.LoggedOut;
    }

    /**
     * Asks the VK app for a token; its answer comes back to holder.onActivityResult with
     * VK_REQUEST_CODE. Without the VK app that answer is a cancellation.
     */
    public static void login(Fragment holder, String... scope) {
        StringBuilder joined = new StringBuilder();
        for (String s : scope) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(s);
        }
        Intent intent = new Intent(ACTION_SDK_AUTH);
        intent.setPackage(VK_APP_PACKAGE);
        intent.putExtra("client_id", sCurrentAppId);
        intent.putExtra("version", sCurrentApiVersion);
        intent.putExtra("scope", joined.toString());
        try {
            holder.startActivityForResult(intent, VK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            holder.onActivityResult(VK_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Reads the VK app's answer. Returns false when the result is not the VK request's.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_REQUEST_CODE) {
            return false;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        String error = extra(extras, "error");
        String accessToken = extra(extras, "access_token");
        String userId = extra(extras, "user_id");
        if (resultCode == Activity.RESULT_OK && error == null && accessToken != null && userId != null) {
            long expiresIn;
            try {
                String value = extra(extras, "expires_in");
                expiresIn = value == null ? 0 : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                expiresIn = -1;
            }
            if (expiresIn >= 0) {
                VKAccessToken token = new VKAccessToken(accessToken, userId, expiresIn,
                        System.currentTimeMillis());
                setCurrentToken(token);
                if (callback != null) {
                    callback.onResult(token);
                }
                return true;
            }
            error = "Invalid expires_in from the VK app";
        }
        if (error == null) {
            error = resultCode == Activity.RESULT_OK ? "Incomplete answer from the VK app" : "User canceled";
        }
        if (callback != null) {
            callback.onError(new VKError(error));
        }
        return true;
    }

    /** Forgets the current token and its stored copy. */
    public static void logout() {
        sCurrentToken = null;
        sCurrentLoginState = LoginState.LoggedOut;
        if (sContext != null) {
            prefs().edit().remove(PREF_TOKEN).commit();
        }
    }

    static VKAccessToken currentToken() {
        return sCurrentToken;
    }

    private static void setCurrentToken(VKAccessToken token) {
        sCurrentToken = token;
        sCurrentLoginState = LoginState.LoggedIn;
        if (sContext != null) {
            prefs().edit().putString(PREF_TOKEN, token.toStoredString()).commit();
        }
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** An extra as text whether the app sent it as a string or a number; null when absent or empty. */
    @SuppressWarnings("deprecation")
    private static String extra(Bundle extras, String key) {
        Object value = extras != null ? extras.get(key) : null;
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        return text.isEmpty() ? null : text;
    }
}
