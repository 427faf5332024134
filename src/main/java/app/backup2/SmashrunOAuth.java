/*
 * Connects the app to the Smashrun service over OAuth2 and uploads one recorded workout as a new
 * activity. The token fields are filled from a saved JSON config in the constructor through
 * setToken, or from the login activity's reply in handleResult, and getAuthConfig writes them back
 * in the same shape. checkStatus uses those fields to decide whether a login or refresh is needed,
 * and fetchActivities goes ahead only when it returns OK. The upload builds a JSON body from the
 * workout summary plus parallel per-point arrays read through a point cursor and a segment cursor,
 * then posts it with the access token in the query string. store later turns the SyncResult into a
 * toast, and refreshToken returns the raw token reply without changing this instance's fields.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.auth.AuthConfigStore;
import app.auth.FormParams;
import app.auth.HttpUtils;
import app.sync.SyncResult;
import app.prefs2.DateUtils2;
import app.prefs2.ProviderPreferences;
import app.prefs2.SyncStats;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.TrackRecorder;
import app.workout.model.UserProfile;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.workout2.SportTypes;

import com.mivatec.R;
import com.mivatec.services.export.oauth2client.OAuth2Activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the backup service and the cloud provider; the getters near the end supply the
 * OAuth2 parameters to the login activity, which is handed this instance in createLoginIntent.
 */
public final class SmashrunOAuth extends DefaultBackupService implements CloudProvider {
    /**
     * Null means not logged in; isLoggedIn and checkStatus test only this field, not the expiry.
     */
    public String mAccessToken = null;
    /**
     * Epoch milliseconds at which the current token was obtained; checkStatus adds the lifetime to
     * it.
     */
    public long mTokenNow = 0;
    /**
     * Token lifetime in seconds, as sent in expires_in; checkStatus multiplies it by 1000 before
     * adding it to mTokenNow.
     */
    public long mExpiresIn = 0;
    public String mTokenType;
    /**
     * Sent by refreshToken; reset leaves it in place, and setToken only overwrites it when the
     * config has the key.
     */
    public String mRefreshToken;
    /**
     * Fixed at construction from preferences, so changing the settings affects only instances
     * created afterwards.
     */
    public final String authorizeUrl;
    public final String tokenUrl;
    public final String activitiesUrl;

    public SmashrunOAuth(Context ctx) {
        // The service's addresses, overridable in the settings (a replacement server on this machine).
        ProviderPreferences prefs = ProviderPreferences.getInstance(ctx.getApplicationContext());
        authorizeUrl = prefs.getString("smau", "https://secure.smashrun.com/oauth2/authenticate");
        tokenUrl = prefs.getString("smtu", "https://secure.smashrun.com/oauth2/token");
        activitiesUrl = prefs.getString("smuu", "https://api.smashrun.com/v1/my/activities/");
        // The config is stored under getName(); when none is saved or it is empty, the fields keep
        // their defaults and the instance starts logged out.
        String authConfig = AuthConfigStore.loadAuthConfig(ctx, getName());
        setToken(authConfig);
    }

    @Override
    public void store(Context ctx, SyncResult syncResult) {
        if (syncResult != null && ctx != null) {
            // Switches on the ordinal, so reordering the Result constants changes which message
            // is shown. Ordinal 0 is the only branch that reads the response, and any ordinal not
            // listed shows nothing.
            switch (syncResult.status.ordinal()) {
                case 0:
                    if (syncResult.response != null) {
                        JSONObject result = syncResult.response;
                        // Stats are recorded from the whole reply before its contents are checked,
                        // so a duplicate or a failed store is recorded as well.
                        SyncStats.getInstance(ctx.getApplicationContext()).recordActivityUpdate(result);
                        try {
                            JSONArray activityIds = result.optJSONArray("activityIds");
                            JSONObject validations = result.optJSONObject("validations");
                            JSONArray duplicates = validations != null ? validations.optJSONArray("Duplicate") : null;
                            // A reply with ids takes precedence over duplicate validation; only
                            // the first id is shown even when several are returned.
                            if (activityIds != null && activityIds.length() > 0) {
                                Toast.makeText(ctx, ctx.getString(R.string.g_s_store) + " Id=" + activityIds.get(0), Toast.LENGTH_SHORT).show();
                                break;
                            } else if (duplicates != null) {
                                Toast.makeText(ctx, ctx.getString(R.string.g_s_duplic), Toast.LENGTH_SHORT).show();
                                break;
                            } else {
                                Toast.makeText(ctx, ctx.getString(R.string.g_s_store_f), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        } catch (Exception ex) {
                            Toast.makeText(ctx, ctx.getString(R.string.g_s_store_f), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.g_s_store_f), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // Statuses 1 to 4 all show the same failure message without looking at any
                    // response.
                    Toast.makeText(ctx, ctx.getString(R.string.g_s_store_f), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(ctx, ctx.getString(R.string.nothing_to_update), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void setToken(String authConfig) {
        // The string is parsed before any field is set, so malformed JSON is printed and leaves
        // every field unchanged.
        if (authConfig != null && !authConfig.isEmpty()) {
            try {
                JSONObject result = new JSONObject(authConfig);
                mAccessToken = result.optString("access_token", null);
                // The has() check keeps the current refresh token when a config without that key
                // arrives.
                if (result.has("refresh_token")) {
                    mRefreshToken = result.optString("refresh_token", null);
                }
                mTokenType = result.optString("token_type", null);
                // A missing expires_in gives 0, which makes checkStatus report NEED_REFRESH at
                // once.
                mExpiresIn = result.optLong("expires_in");
                if (result.has("token_now")) {
                    mTokenNow = result.optLong("token_now");
                } else {
                    // A config without token_now is treated as issued at this moment.
                    mTokenNow = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public String getAuthConfig() {
        // Writes the same keys setToken reads, so the output can be stored and loaded again;
        // org.json drops a key whose value is null, and setToken's optString then restores null.
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", mAccessToken);
            json.put("refresh_token", mRefreshToken);
            json.put("token_type", mTokenType);
            json.put("expires_in", mExpiresIn);
            json.put("token_now", mTokenNow);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public Result handleResult(int resultCode, Intent intent) {
        // Unlike setToken, the required keys use getString and getLong, so a reply without
        // access_token, token_type or expires_in throws and gives ERROR. Fields assigned before
        // the throw keep their new values, and a null intent also ends in ERROR.
        if (resultCode == Activity.RESULT_OK) {
            try {
                String  authConfig = intent.getStringExtra("auth_config");
                JSONObject result = new JSONObject(authConfig);
                mAccessToken = result.getString("access_token");
                mTokenType = result.getString("token_type");
                mRefreshToken = result.optString("refresh_token", null);
                mExpiresIn = result.getLong("expires_in");
                // The clock is read here instead of from the reply, so the lifetime is counted
                // from when the login result was handled.
                mTokenNow = System.currentTimeMillis();
                return Result.OK;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return Result.ERROR;
    }

    @Override
    public SyncResult refreshToken() {
        // Starts as OK and is switched to ERROR on URL, I/O and JSON failures. A body that is not
        // JSON leaves the token unset.
        SyncResult syncResult = new SyncResult();
        syncResult.status = Result.OK;
        // The client credentials and the stored refresh token go in a form body; a null
        // mRefreshToken is passed to FormParams as it is.
        FormParams params = new FormParams();
        params.put("client_id", getClientId());
        params.put("client_secret", getClientSecret());
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", mRefreshToken);
        java.net.HttpURLConnection con = null;
        InputStream in = null;
        try {
            java.net.URL url = new java.net.URL(getTokenUrl());
            con = (java.net.HttpURLConnection)url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            HttpUtils.writeForm(con, params);
            in = new BufferedInputStream(con.getInputStream());
            JSONObject result = HttpUtils.readJson(in);
            con.disconnect();
            // The fields of this instance are not updated here; the raw reply is returned in
            // token, for the caller to apply.
            syncResult.token = result.toString();
        } catch (MalformedURLException ex) {
            syncResult.status = Result.ERROR;
            // Result is an enum, so lastException is stored on the shared ERROR constant and holds
            // the latest failure from any caller.
            syncResult.status.lastException = ex;
        } catch (ProtocolException ex) {
            syncResult.status = Result.ERROR;
            syncResult.status.lastException = ex;
        } catch (IOException ex) {
            syncResult.status = Result.ERROR;
            syncResult.status.lastException = ex;
        } catch (JSONException ex) {
            syncResult.status = Result.ERROR;
            syncResult.status.lastException = ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) { }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        // Prints whatever exception is held by the status constant this call ended with.
        if (syncResult.status.lastException != null) {
            syncResult.status.lastException.printStackTrace();
        }
        return syncResult;
    }

    @Override
    public void reset() {
        // Only the access token and its timing are cleared; the refresh token and token type stay.
        mAccessToken = null;
        mExpiresIn = 0;
        mTokenNow = 0;
    }

    @Override
    public Result checkStatus(Context ctx) {
        if (mAccessToken == null) {
            return Result.NEED_AUTH;
        }
        // Example: mTokenNow 1,000,000,000,000 ms and mExpiresIn 3600 give expires 1,000,003,600
        // s. With now 1,000,000,000, adding 86,400 exceeds that, so NEED_REFRESH; any token
        // lasting under a day is reported needing refresh from the start.
        long expires = ((mTokenNow + (mExpiresIn * 1000)) / 1000);
        long now = (System.currentTimeMillis() / 1000);
        if (now + 24 * 3600 > expires) { // refresh before 1 day
            return Result.NEED_REFRESH;
        }
        return Result.OK;
    }

    @Override
    public SyncResult fetchActivities(long workoutId, Context ctx) {
        SyncResult result = new SyncResult();
        // NEED_AUTH or NEED_REFRESH returns before the workout is loaded, with no request made and
        // no response set.
        result.status = checkStatus(null);
        if (result.status != Result.OK) {
            return result;
        }

        UserProfile profile = new UserProfile(ctx);
        // The token goes in the query string, not in a header.
        String url = activitiesUrl + "?access_token=" + mAccessToken;
        JSONObject post = new JSONObject();
        // Each data array below gets one entry per accepted point, so index i of every array
        // describes the same point.
        JSONArray namesArr = new JSONArray();
        JSONArray dataArr = new JSONArray();
        JSONArray distanceArr = new JSONArray();
        JSONArray latArr = new JSONArray();
        JSONArray longArr = new JSONArray();
        JSONArray clockArr = new JSONArray();
        JSONArray altArr = new JSONArray();
        JSONArray hrArr = new JSONArray();
        JSONArray pausesArr = new JSONArray();
        MatDbProviderUtils store = new MatDbProviderUtils(ctx);
        TrackRecorder holder = store.loadWorkoutHolderById(workoutId);
        WorkoutSummary sess = holder.getSession();
        // A workout of an unknown sport is rejected before any request, with no exception set.
        if (SportTypes.getById(sess.sport) == null) {
            result.status = Result.ERROR;
        } else {
            java.net.HttpURLConnection con = null;
            OutputStream os = null;
            PointCursorIterator pointIter = null;
            SegmentCursorIterator segIter = null;
            OutputStreamWriter writer = null;
            try {
                post.put("startDateTimeLocal", DateUtils2.formatIsoWithOffset(sess.startTime));
                // Distance and duration are divided by 1000 before sending, so 5234 becomes 5.234.
                post.put("distance", sess.getDistance() / 1000.0);
                post.put("duration", sess.getDuration() / 1000.0);
                post.put("activityType", "running");
                post.put("notes", sess.note);
                // The average heart rate is truncated to an int, while max and min are sent as
                // stored.
                post.put("heartRateAverage", (int)sess.evrHr);
                post.put("heartRateMax", sess.maxHr);
                post.put("heartRateMin", sess.minHr);
                post.put("bodyWeight", profile.getWeight());
                // Fitness codes 0 to 4 map to a feeling; any other value leaves howFelt out of the
                // body.
                switch (sess.fitness) {
                    case 0: post.put("howFelt", "unstoppable"); break;
                    case 1: post.put("howFelt", "great"); break;
                    case 2: post.put("howFelt", "soso"); break;
                    case 3: post.put("howFelt", "tired"); break;
                    case 4: post.put("howFelt", "injured"); break;
                }
                if (sess.hasTemperature) {
                    post.put("temperature", sess.temperature);
                }
                // Codes 1 and 2 both send cloudy; values outside 0 to 4 leave weatherType out.
                switch (sess.weather) {
                    case 0: post.put("weatherType", "clear"); break;
                    case 1: post.put("weatherType", "cloudy"); break;
                    case 2: post.put("weatherType", "cloudy"); break;
                    case 3: post.put("weatherType", "rain"); break;
                    case 4: post.put("weatherType", "snow"); break;
                }
                post.put("externalDeviceType", "Google");
                post.put("externalAppVersion", sess.appVersionCode);
                // joules to kilocalories
                post.put("calories", (int)Math.round(sess.energy * 0.0002388458966275));
                // The array is attached before the loop fills it; org.json keeps the reference, so
                // pauses added later appear in the sent body.
                post.put("pauseIndexes", pausesArr);
                // The order of these keys must match the order of the arrays added to dataArr
                // below.
                namesArr.put("distance");
                namesArr.put("latitude");
                namesArr.put("longitude");
                namesArr.put("clock");
                namesArr.put("elevation");
                namesArr.put("heartRate");
                dataArr.put(distanceArr);
                dataArr.put(latArr);
                dataArr.put(longArr);
                dataArr.put(clockArr);
                dataArr.put(altArr);
                dataArr.put(hrArr);
                pointIter = new PointCursorIterator(store, workoutId);
                segIter = new SegmentCursorIterator(holder.store, workoutId);
                TrackPoint point;
                WorkoutSegment segment;
                TrackPoint last = null;
                double distm = 0.0d;
                long lastMs = -1;
                int pointIndex = 0;
                int hBpm = 0;
                int hBpmCnt = 0;
                while (pointIter.hasNext()) {
                    point = (TrackPoint) pointIter.next();
                    // A change of segment marks a pause at the index the next accepted point will
                    // take, and the distance across the gap is not added.
                    if (last != null && point.segment != last.segment) { // pause
                        pausesArr.put(pointIndex);
                    } else if (last != null) {
                        // Distance is summed from per-point differences within a segment, and is
                        // added even for points the time check below drops.
                        distm += (point.distance - last.distance);
                    }
                    last = point;
                    long ms = point.duration;
                    // Only points with a strictly later duration are kept, so clock always
                    // increases; starting lastMs at -1 lets a first point at 0 through.
                    if (lastMs < ms) {
                        clockArr.put(ms / 1000.0d);
                        latArr.put(point.latitude);
                        longArr.put(point.longitude);
                        // Altitude is rounded to 3 decimals and distance, converted to km, to 5,
                        // so 1234.56789 m becomes 1.23457.
                        altArr.put(new BigDecimal(point.altitude).setScale(3, RoundingMode.HALF_UP).doubleValue());
                        distanceArr.put(new BigDecimal(distm / 1000).setScale(5, RoundingMode.HALF_UP).doubleValue());
                        boolean used = false;
                        // The segment cursor is only read forward and shared by all points.
                        // Example: point at 2500 ms, segments at 1000 (120) and 2000 (130) are
                        // summed, the one at 3000 (140) stops the loop, 125 is sent, and the next
                        // sum starts at 140 with a count of 1.
                        while (segIter.hasNext() && !used) {
                            segment = (WorkoutSegment) segIter.next();
                            if (segment.duration < ms) {
                                hBpm += segment.heartRate;
                                hBpmCnt++;
                                continue;
                            }
                            used = true;
                            if (hBpmCnt > 0) {
                                hrArr.put((int)Math.round((double)hBpm / (double)hBpmCnt));
                            } else {
                                // A null entry keeps hrArr the same length as the other arrays
                                // when no segment came before the point.
                                hrArr.put(null);
                            }
                            hBpm = segment.heartRate;
                            hBpmCnt = 1;
                        }
                        // Once the segments run out, the sum so far goes to this point and every
                        // later point gets a null heart rate.
                        if (!used) {
                            if (hBpmCnt > 0) {
                                hrArr.put((int)Math.round((double)hBpm / (double)hBpmCnt));
                            } else {
                                hrArr.put(null);
                            }
                            hBpm = 0;
                            hBpmCnt = 0;
                        }
                        pointIndex++;
                        lastMs = ms;
                    }
                }
                // The cursors are closed and set to null here so the finally block does not close
                // them again.
                pointIter.closeCursor();
                pointIter = null;
                segIter.closeCursor();
                segIter = null;
                post.put("recordingKeys", namesArr);
                post.put("recordingValues", dataArr);
                URL urlObj = new URL(url);
                con = (java.net.HttpURLConnection) urlObj.openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(20000);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                os = con.getOutputStream();
                writer = new OutputStreamWriter(os, "UTF-8");
                writer.write(post.toString());
                writer.flush();
                // A non-200 reply is read from the error stream and parsed too, so a service error
                // body can land in result.response with status still OK; an error code with no
                // body throws when the reader is built, giving ERROR.
                int responseCode = con.getResponseCode();
                StringBuilder responseString = new StringBuilder();
                InputStream responseStream = null;
                try {
                    responseStream = (responseCode == HttpsURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream());
                    BufferedReader  responseReader = null;
                    try {
                        responseReader = new BufferedReader(new InputStreamReader(responseStream));
                        String line;
                        while ((line = responseReader.readLine()) != null) {
                            responseString.append(line);
                        }
                    } finally {
                        if (responseReader != null) {
                            try {
                                responseReader.close();
                            } catch (Exception ignored) { }
                        }
                    }
                    // A reply that is not a JSON object throws here and ends as ERROR.
                    result.response = new JSONObject(responseString.toString());
                } finally {
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (Exception ignored) { }
                    }
                }
                try {
                    writer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                // Any failure while building the body, reading the cursors or doing the request
                // ends here, with the exception stored on the shared ERROR constant.
                result.status = Result.ERROR;
                result.status.lastException = ex;
            } finally {
                // Each resource is closed in its own try, so one failing close does not skip the
                // rest.
                if (pointIter != null) {
                    try {
                        pointIter.closeCursor();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (segIter != null) {
                    try {
                        segIter.closeCursor();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (con != null) {
                    try {
                        con.disconnect();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getUserId() {
        // Returns a fixed string, not anything derived from the token or the account.
        return "https://secure.smashrun.com/signup?u=REFERRER_ID";
    }

    @Override
    public boolean isLoggedIn() {
        // Only the presence of a token counts here; whether it has expired is decided in
        // checkStatus.
        return mAccessToken != null;
    }

    @Override
    public Intent createLoginIntent(Context ctx) {
        return OAuth2Activity.createIntent(ctx, this);
    }

    @Override
    public void startOAuth(Context ctx) {

    }

    @Override
    public String getName() {
        // The name also keys the stored auth config that the constructor loads.
        return "Smashrun";
    }

    /**
     * Sent with the secret in the refresh form built by refreshToken.
     */
    public String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    public String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    /**
     * Redirect address for the authorization code flow selected by getResponseType.
     */
    public String getRedirectUri() {
        return "http://localhost/Callback";
    }

    /**
     * Null here means no extra authorization parameters are sent.
     */
    public HashMap<String, String> getExtraParams() {
        return null;
    }

    public String getState() {
        return null;
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void prepare(Context context) {

    }

    public String getResponseType() {
        return "code";
    }

    public String getRequestSuffix() {
        return "";
    }

    public String getScope() {
        // Unlike the other getters, the value already carries its parameter name.
        return "scope=write_activity";
    }

    @Override
    public int getProviderType() {
        return 1;
    }
}
