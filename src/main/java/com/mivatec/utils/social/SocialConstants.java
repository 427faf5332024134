/*
 * Shared OAuth constants: a log tag, the credential preferences file name and the auth-mode key.
 */
package com.mivatec.utils.social;

public interface SocialConstants {

    public final static String TAG = "OAuthSocial";

    public static final String CREDENTIALS_STORE_PREF_FILE = "oauth";
    public static final String KEY_AUTH_MODE = "auth_mode";

}
