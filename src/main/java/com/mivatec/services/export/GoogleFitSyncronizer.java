/*
 * Declares an OAuth2 synchronizer selected through SyncManager.setup. When the requested name
 * matches NAME, setup constructs it with no arguments and calls init with the auth config stored
 * under that name. Apart from its name and OAUTH2 as the auth method, each OAuth2Server getter
 * returns null and onPostExecute has an empty body.
 */
package com.mivatec.services.export;

import android.content.Context;

import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.oauth2client.OAuth2Server;

public class GoogleFitSyncronizer extends DefaultSynchronizer implements OAuth2Server {
    public static final String TAG = GoogleFitSyncronizer.class.getName();

    /**
     * SyncManager uses this string in two ways: setup matches the requested name against it, and
     * DBHelper stores and finds the auth config under it.
     */
    public static final String NAME = "GoogleFit";
    public static final String CLIENT_ID = "";
    public static final String CLIENT_SECRET = "";
    public static final String AUTH_URL = "";
    public static final String RESPONSETYPE = "";
    public static final String TOKEN_URL = "";
    public static final String REDIRECT_URI = "";
    public static final String UPLOAD_URL = "";

    private String  token_type;
    private String  refresh_token;

    private long id=0;
    private  String access_token=null;
    private long token_now=0;
    private long expires_in=0;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public AuthMethod getAuthMethod() {
        // OAUTH2 routes a NEED_AUTH result from connect into handleAuth, which starts
        // getAuthIntent's activity with the CONFIGURE_REQUEST code.
        return AuthMethod.OAUTH2;
    }

    public String getLoginUrl() {
        return null;
    }

    public String getKeepInWebviewUrl() {
        return null;
    }

    public String getClientId() {
        return null;
    }

    public String getRedirectUri() { return null; }

    public String getClientSecret() {
        return null;
    }

    public String getAuthUrl() {
        return null;
    }

    public String getAuthExtra() {
        return null;
    }

    public String getTokenUrl() {
        return null;
    }

    public String getRevokeUrl() {
        return null;
    }

    public String getRegisterUrl() { return null; }

    public String getResponseType() {
        return null;
    }

    @Override
    public void onPostExecute(Context context, OAuthResult result) {
    }
}
