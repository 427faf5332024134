package com.mivatec.utils.social.twitter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthConfigStore;
import twitter4j.auth.AccessToken;

/**
 * The share service's stored Twitter login: the access token and secret and the account's name,
 * kept as the auth config under "Twitter" (where TwitterService finds the account signed in).
 */
public final class TwitterSession {
    private final Context context;

    public TwitterSession(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The stored token, or null when none is stored. */
    public AccessToken getAccessToken() {
        String config = AuthConfigStore.loadAuthConfig(context, "Twitter");
        if (config == null || config.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(config);
            String token = json.optString("access_token", null);
            String secret = json.optString("token_secret", null);
            return token == null || secret == null ? null : new AccessToken(token, secret);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void storeAccessToken(AccessToken accessToken, String userName) {
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", accessToken.getToken());
            json.put("token_secret", accessToken.getTokenSecret());
            json.put("user_name", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AuthConfigStore.saveAuthConfig(context, json.toString(), "Twitter");
    }

    public void resetAccessToken() {
        AuthConfigStore.saveAuthConfig(context, "", "Twitter");
    }
}
