package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for play-services-fitness (served by no registry here): the clients the app calls. They
 * keep their data on local storage instead of the Fit servers.
 */
public final class Fitness {
    public static final com.google.android.gms.common.api.Api<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> SESSIONS_API =
            new com.google.android.gms.common.api.Api<>("Fitness.SESSIONS_API", new SessionsApiClient.Builder(), SessionsApiClient.KEY);
    public static final SessionsApi SessionsApi = new SessionsApi();

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(context);
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient(context);
    }
}
