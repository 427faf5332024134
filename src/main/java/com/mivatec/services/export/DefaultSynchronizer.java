/*
 * Gives every synchronizer call a fixed default answer, so a subclass behaves predictably for any
 * call it does not override. The only mutable state is the auth notice. connect and logout route
 * through isConfigured and reset, so overriding those two hooks also changes the results of the
 * inherited connect and logout.
 */
package com.mivatec.services.export;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.services.export.oauth2client.OAuthResult;

import java.io.File;
import java.util.List;

/**
 * Base of the export synchronizers: every Synchronizer member, and the OAuth2Server getters the
 * OAuth ones share, with an inert default, so each synchronizer overrides only what its service
 * supports. Unsupported work answers SKIP (or null where an OAuthResult is due).
 */
public abstract class DefaultSynchronizer implements Synchronizer {
    /**
     * Null means no notice is set; unlike the other defaults, this value changes through
     * setAuthNotice and is read back by getAuthNotice.
     */
    public Integer authNotice = null;

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public void init(String authconfig) {
    }

    @Override
    public void close() {
    }

    @Override
    public Status getAuthResult(int resultCode, Intent intent) {
        // Without an override, every auth result counts as an error, so a synchronizer that
        // launches an auth intent must also handle its result.
        return Status.ERROR;
    }

    @Override
    public String getAuthConfig() {
        return null;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public Intent getAuthIntent(Context context) {
        return null;
    }

    @Override
    public Integer getAuthNotice() {
        return authNotice;
    }

    @Override
    public void setAuthNotice(Integer noticeId) {
        authNotice = noticeId;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public OAuthResult requestToken() {
        return null;
    }

    @Override
    public OAuthResult refreshToken() {
        return null;
    }

    @Override
    public OAuthResult accessToken() {
        return null;
    }

    @Override
    public Status connect(Context context) {
        // isConfigured is false here, so the default connect answers NEED_AUTH; a subclass that
        // overrides only isConfigured gets OK once it reports itself configured.
        return isConfigured() ? Status.OK : Status.NEED_AUTH;
    }

    @Override
    public OAuthResult upload(Context context, long workoutID) {
        return null;
    }

    @Override
    public void onPostExecute(Context context, OAuthResult result) {
    }

    @Override
    public String getRegisterUrl() {
        return null;
    }

    @Override
    public Status listWorkouts(List<Pair<String, String>> feeds) {
        // The list and download calls answer SKIP, not ERROR, unless a subclass overrides them.
        return Status.SKIP;
    }

    @Override
    public Status listActivities(List<MatDbWorkoutHeader> activities) {
        return Status.SKIP;
    }

    @Override
    public boolean checkSupport(Feature feature) {
        return false;
    }

    @Override
    public Status download(SQLiteDatabase db, MatDbWorkoutHeader workoutHeader) {
        return Status.SKIP;
    }

    @Override
    public OAuthResult download(Context context) {
        return null;
    }

    @Override
    public void downloadWorkout(File workoutFile, String remoteId) throws Exception {
    }

    @Override
    public void migrate(Context context) {
    }

    @Override
    public void actionAfterLogin(Context context) {
    }

    @Override
    public void logout() {
        // Logout just delegates to reset, so a subclass that clears its stored login in reset gets
        // the same clearing on logout without overriding logout.
        reset();
    }

    @Override
    public void reset() {
    }

    /**
     * OAuth2Activity.getIntent builds its login intent from these getters, and build calls
     * contains on the authorize URL, so a server handed to it must return a non-null getAuthUrl.
     */
    public String getAuthUrl() {
        return null;
    }

    /**
     * getIntent passes this value as the scope part; null or empty adds nothing to the authorize
     * URL.
     */
    public String getAuthExtra() {
        return null;
    }

    public String getTokenUrl() {
        return null;
    }

    public String getClientId() {
        return null;
    }

    public String getClientSecret() {
        return null;
    }

    public String getResponseType() {
        return null;
    }

    public String getRedirectUri() {
        return null;
    }

    public String getLoginUrl() {
        return null;
    }

    public String getKeepInWebviewUrl() {
        return null;
    }

    public String getRevokeUrl() {
        return null;
    }
}
