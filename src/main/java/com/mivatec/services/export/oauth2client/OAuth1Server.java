/*
 * Getters supplying a server's authorization and token URLs, client credentials, response type and
 * redirect URI.
 */
package com.mivatec.services.export.oauth2client;

public interface OAuth1Server {

    String getAuthUrl();

    String getAuthExtra();

    String getTokenUrl();

    String getClientId();

    String getClientSecret();
    String getResponseType();

    String getRedirectUri();

}
