/*
 * Getters supplying a server's authorization, token, login, keep-in-webview and revoke URLs, plus
 * client credentials, response type and redirect URI.
 */
package com.mivatec.services.export.oauth2client;

public interface OAuth2Server {

    String getAuthUrl();

    String getAuthExtra();

    String getTokenUrl();

    String getClientId();

    String getClientSecret();
    String getResponseType();

    String getRedirectUri();

    String getLoginUrl();

    String getKeepInWebviewUrl();

    String getRevokeUrl();

}
