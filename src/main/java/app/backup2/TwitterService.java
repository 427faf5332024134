/*
 * Keeps a Twitter access token in memory and in the stored auth config, and reads it back when
 * constructed. Login status depends only on whether the token is set. The store, prepare and OAuth
 * hooks do nothing.
 */
package app.backup2;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthConfigStore;
import app.sync.SyncResult;

/**
 * Twitter account of the share screens. Twitter sign-in is an outside sign-in service that is not
 * rebuilt here: the provider reports logged in only while a token is stored under "Twitter", and
 * clear drops it.
 */
public final class TwitterService extends DefaultBackupService implements CloudProvider {
    public final Context context;
    public String accessToken;

    public TwitterService(Context context) {
        this.context = context;
        // Loads the config saved under the provider name, so a token stored earlier is available
        // again after a restart.
        setToken(AuthConfigStore.loadAuthConfig(context, getName()));
    }

    @Override
    public void setToken(String config) {
        // A null or empty config leaves the current token unchanged; malformed JSON is logged and
        // also keeps it.
        if (config == null || config.isEmpty())
            return;
        try {
            // A config without access_token yields null, which counts as logged out.
            accessToken = new JSONObject(config).optString("access_token", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAuthConfig() {
        JSONObject config = new JSONObject();
        try {
            // Putting a null token removes the key, so a logged-out config serializes as {}.
            config.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config.toString();
    }

    @Override
    public Result checkStatus(Context context) {
        return isLoggedIn() ? Result.OK : Result.NEED_AUTH;
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void clear() {
        // Unlike reset, which only forgets the token in memory, clear also deletes the stored
        // config, so a newly constructed service starts logged out.
        accessToken = null;
        ProviderManager.clearAuthConfig(context, getName());
    }

    @Override
    public void reset() {
        accessToken = null;
    }

    @Override
    public void store(Context context, SyncResult result) {
    }

    @Override
    public void prepare(Context context) {
    }

    @Override
    public void startOAuth(Context context) {
    }

    @Override
    public String getName() {
        return "Twitter";
    }

    @Override
    public int getProviderType() {
        return 5;
    }
}
