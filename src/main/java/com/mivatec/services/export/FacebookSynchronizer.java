/*
 * Fills the DefaultSynchronizer and OAuth2Server contracts for a service registered under NAME
 * with fixed answers. It returns the GOOGLEPLAY auth method and the held access_token. The
 * endpoint, client and response-type getters return null, and isConfigured returns false.
 */
package com.mivatec.services.export;

import android.content.Context;

import com.mivatec.services.export.oauth2client.OAuth2Server;
import com.mivatec.services.export.oauth2client.OAuthResult;

public class FacebookSynchronizer extends DefaultSynchronizer implements OAuth2Server {
    public static final String NAME = "Facebook";
    public static final String CLIENT_ID = "";
    public static final String CLIENT_SECRET = "";
    public static final String UPLOAD_URL = "";

    public static final String AUTH_URL = "";
    public static final String RESPONSETYPE = "";
    public static final String TOKEN_URL = "";
    public static final String REDIRECT_URI = "";

    private static final String TAG = FacebookSynchronizer.class.getName();
    private static final AuthMethod AUTHMETHOD = AuthMethod.GOOGLEPLAY;

    private long id = 0;
    private String access_token = null;
    private long token_now = 0;
    private long expires_in = 0;
    private String refresh_token;
    private String token_type;


    /**
     * The Context argument is not stored; every field keeps its initial value.
     */
    public FacebookSynchronizer(Context mContext) {
    }


    @Override
    public String getAccessToken() {
        // access_token starts null and nothing in this class assigns it, so this returns null.
        return access_token;
    }

    @Override
    public AuthMethod getAuthMethod() {
        return AUTHMETHOD;
    }

    @Override
    public String getAuthUrl() {
        return null;
    }

    @Override
    public String getTokenUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return null;
    }

    @Override
    public String getClientSecret() {
        return null;
    }

    @Override
    public String getRedirectUri() {
        return null;
    }

    @Override
    public String getAuthExtra() {
        return null;
    }

    @Override
    public String getRevokeUrl() {
        return null;
    }

    @Override
    public String getKeepInWebviewUrl() {
        return null;
    }

    @Override
    public String getLoginUrl() {
        // Unlike the other URL getters, this returns an empty string instead of null, so a null
        // check on the login URL passes.
        return "";
    }

    @Override
    public String getResponseType() {
        return null;
    }

    @Override
    public String getRegisterUrl() {
        return null;
    }

    /**
     * No work is done after login, and OAuth results passed to onPostExecute are ignored as well.
     */
    @Override
    public void actionAfterLogin(Context mContext) {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isConfigured() {
        // Fixed false, independent of the token fields.
        return false;
    }

    @Override
    public void onPostExecute(Context mContext, OAuthResult result) {
    }
}
