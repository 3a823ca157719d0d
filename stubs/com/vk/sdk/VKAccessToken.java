/*
 * Stand-in for the VK Android SDK's access token (com.vk.sdk). The real SDK gets it from the
 * VK app or VK's web login, which can't run here; this one is built from the VK app's result
 * extras by VKSdk.onActivityResult and stored by VKSdk.
 */
package com.vk.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;
    /** Lifetime in seconds as sent by the VK app; 0 means the token does not expire. */
    private final long expiresIn;
    /** When the token was received, in milliseconds. */
    private final long created;

    VKAccessToken(String accessToken, String userId, long expiresIn, long created) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expiresIn = expiresIn;
        this.created = created;
    }

    public static VKAccessToken currentToken() {
        return VKSdk.currentToken();
    }

    public boolean isExpired() {
        return expiresIn > 0 && System.currentTimeMillis() >= created + expiresIn * 1000L;
    }

    String toStoredString() {
        try {
            return new JSONObject()
                    .put("access_token", accessToken)
                    .put("user_id", userId)
                    .put("expires_in", expiresIn)
                    .put("created", created)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for a missing or unreadable stored token. */
    static VKAccessToken fromStoredString(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            return new VKAccessToken(json.getString("access_token"), json.getString("user_id"),
                    json.getLong("expires_in"), json.getLong("created"));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + ", expired=" + isExpired() + "}";
    }
}
