/*
 * Defines the contract each export service implements, so SyncManagerV2 can drive any of them the
 * same way: connect returns a Status that decides the next step, the auth calls produce a config
 * string that is saved and later passed back to init, and upload and download move workouts.
 * checkSupport lets callers test which optional Feature a service offers.
 */
package com.mivatec.services.export;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.services.export.oauth2client.OAuthResult;

import java.io.File;
import java.util.List;

public interface Synchronizer {
    enum Status {
        OK, CANCEL, ERROR, INCORRECT_USAGE, SKIP, NEED_AUTH, NEED_REFRESH, NEED_ACCESSTOKEN, NEED_AUTHORISATION;

        /**
         * Enum constants are singletons, so ex and activityId each hold one shared mutable value
         * per constant, seen by every synchronizer that returns that Status.
         */
        public Exception ex = null;
        public Long activityId = -1L;
    };
    enum Feature {WORKOUT_LIST, GET_WORKOUT, FEED, UPLOAD, LIVE, SKIP_MAP, ACTIVITY_LIST, GET_ACTIVITY, DOWNLOAD};
    enum AuthMethod { OAUTH2, USER_PASS, FILEPERMISSION, USER_PASS_URL, GOOGLEPLAY, OAUTH1 };
    enum RequestMethod { GET, POST, PATCH, PUT };

    public interface Callback {
        void onConnected(@Nullable Bundle bundle);
        void onConnectionSuspended(int cause);
        void onConnectionFailed(@NonNull ConnectionResult result);
    }
    boolean isConfigured();
    void init(String authconfig);
    void close();
    AuthMethod getAuthMethod();
    /**
     * Turns an auth activity's result into a Status; SyncManagerV2 calls it only for
     * CONFIGURE_REQUEST results.
     */
    Status getAuthResult(int resultCode, Intent intent);
    String getAuthConfig();
    String getAccessToken();
    Intent getAuthIntent(Context context);

    Integer getAuthNotice();
    void setAuthNotice(Integer noticeId);


    String getName();
    long getId();

    OAuthResult requestToken();
    OAuthResult refreshToken();
    OAuthResult accessToken();

    /**
     * SyncManagerV2 treats OK as ready, NEED_AUTH as needing sign-in and NEED_REFRESH as needing a
     * token refresh.
     */
    Status connect(Context context);

    OAuthResult upload(Context context, long workoutID);

    void onPostExecute(Context context, OAuthResult result);


    String getRegisterUrl();

    Status listWorkouts(List<Pair<String, String>> feeds);
    Status listActivities(List<MatDbWorkoutHeader> activities);

    boolean checkSupport(Feature feature);


    Status download(SQLiteDatabase db, MatDbWorkoutHeader workoutHeader);
    OAuthResult download(Context context);
    void downloadWorkout(File workoutFile, String remoteId) throws Exception;

    void migrate(Context context);
    void actionAfterLogin(Context context);
    void logout();
    void reset();
}
