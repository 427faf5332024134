/*
 * Uploads recorded workouts to a remote fitness service over OAuth 2 and keeps the token state
 * that the uploads need. The constructor loads the endpoint settings from ProviderPreferences into
 * static fields, then restores any saved token through setToken. Login results come back through
 * handleResult, and getAuthConfig serialises the token so that setToken can later rebuild it.
 * fetchActivities checks checkStatus before it builds and posts the workout JSON, and store turns
 * the returned SyncResult into a toast.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mivatec.R;
import com.mivatec.services.backend.BackendWorker;
import com.mivatec.services.export.oauth2client.OAuth2Activity;

import app.auth.AuthConfigStore;
import app.auth.FormParams;
import app.auth.HttpUtils;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.TrackRecorder;
import app.workout.model.UserProfile;
import app.workout.model.WorkoutSummary;
import app.prefs2.ProviderPreferences;
import app.prefs2.SyncStats;
import app.prefs2.DateUtils2;
import app.sync.SyncResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth client settings are static and shared by every instance, while the token fields belong
 * to each instance.
 */
public final class MivatecAuth extends DefaultBackupService implements CloudProvider {

    /**
     * These are rewritten on every construction, so the most recently built instance decides the
     * values that all instances read.
     */
    public static String clientId = "";
    public static String clientSecret = "";
    public static String revokeUrl = "";
    public static String authUrl = "";
    public static String tokenUrl = "";
    public static String refreshUrl = "";
    public static String uploadUrl = "";
    public static String redirectUri = "";
    public static String logoutUrl = "";
    public static String apiKey = "";

    /**
     * The application context is used so that preference access does not hold on to an Activity.
     */
    public MivatecAuth(Context context) {
        Context app = context.getApplicationContext();
        ProviderPreferences prefs = ProviderPreferences.getInstance(app);
        clientId = prefs.getString("sci", "");
        clientSecret = prefs.getString("scs", "");
        authUrl = prefs.getString("sau", "");
        tokenUrl = prefs.getString("stu", "");
        refreshUrl = prefs.getString("sru", "");
        revokeUrl = prefs.getString("srt", "");
        uploadUrl = prefs.getString("suu", "");
        prefs.getString("sdu", "");
        redirectUri = prefs.getString("srgu", "");
        prefs.getString("set", "");
        logoutUrl = prefs.getString("sli", "");
        apiKey = prefs.getString("kiwu", "");

        // The saved config is looked up under the same name that getName returns; setToken ignores
        // a null or empty result, so a first run leaves the token fields at their defaults.
        String encoded = AuthConfigStore.loadAuthConfig(context, "Mivatec");
        setToken(encoded);
    }

    @Override
    public String getName() {
        return "Mivatec";
    }

    @Override
    public int getProviderType() {
        return 1;
    }

    @Override
    public void startOAuth(Context context) {
        // Any exception from the enqueue is dropped, so the caller gets no signal when the enqueue
        // fails.
        try {
            BackendWorker.enqueueIfReady(context);
        } catch (Exception e) {
        }
    }

    @Override
    public void store(Context context, SyncResult result) {
        // A null result or null context returns silently with no message.
        if (result == null || context == null) {
            return;
        }
        // The switch uses the status ordinal rather than the constants, so reordering the Result
        // enum would change which message appears; only ordinal 0 inspects the response body.
        switch (result.status.ordinal()) {
            case 0:
                if (result.json == null) {
                    String msg = context.getString(R.string.err_upload_failed);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else {
                    SyncStats stats = SyncStats.getInstance(context.getApplicationContext());
                    // The response is recorded in SyncStats before it is interpreted, so even a
                    // reply that later shows a failure message is recorded.
                    stats.recordActivityUpdate(result.json);
                    try {
                        JSONObject json = result.json;
                        JSONArray activityIds = json.optJSONArray("activityIds");
                        JSONArray duplicates = null;
                        JSONObject validations = json.optJSONObject("validations");
                        if (validations != null) {
                            duplicates = validations.optJSONArray("Duplicate");
                        }
                        // A non-empty activityIds array counts as success and takes priority, so
                        // its first id is shown even when a Duplicate list is also present.
                        boolean idCorrect = activityIds != null && activityIds.length() > 0;
                        if (idCorrect) {
                            Object id = activityIds.get(0);
                            String msg = context.getString(R.string.dlg_completed);
                            Toast.makeText(context, msg + " Id=" + id, Toast.LENGTH_SHORT).show();
                        } else if (duplicates != null) {
                            String msg = context.getString(R.string.err_duplicate_workout);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = context.getString(R.string.err_upload_failed);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        String msg = context.getString(R.string.err_upload_failed);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                String msg1 = context.getString(R.string.err_upload_failed);
                Toast.makeText(context, msg1, Toast.LENGTH_SHORT).show();
                break;

            case 5:
                String msg2 = context.getString(R.string.err_authentication_failed);
                Toast.makeText(context, msg2, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * The issue time (tokenTimeMillis, in ms) plus expiresIn (in s) give the expiry that
     * checkStatus compares against.
     */
    public String accessToken = null;
    public String refreshToken;
    public String tokenType;
    public long tokenTimeMillis = 0;
    public long expiresIn = 0L;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void setToken(String encoded) {
        // A null or empty string leaves every token field unchanged, and a parse error only prints
        // a stack trace.
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(encoded);
            accessToken = obj.optString("access_token", null);
            // When the new data has no refresh_token, the one already held is kept, so a refresh
            // response without it does not erase it.
            if(obj.has("refresh_token")) {
                refreshToken = obj.optString("refresh_token", null);
            }
            tokenType = obj.optString("token_type", null);
            // A missing expires_in becomes 0, which makes checkStatus report NEED_REFRESH for any
            // stored access token.
            expiresIn = obj.optLong("expires_in");
            // token_now is present only in data written by getAuthConfig; fresh server data has no
            // such key, so it is stamped with the current time.
            if(obj.has("token_now")) {
                tokenTimeMillis = obj.optLong("token_now");
            } else {
                tokenTimeMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAuthConfig() {
        // With the platform org.json, putting a null value removes the key, so a null accessToken
        // is left out and setToken later reads it back as null.
        JSONObject obj = new JSONObject();
        try {
            obj.put("access_token", accessToken);
            obj.put("refresh_token", refreshToken);
            obj.put("token_type", tokenType);
            obj.put("expires_in", expiresIn);
            // Saving the original issue time keeps the expiry check correct after a restore
            // instead of restarting the token's lifetime.
            obj.put("token_now", tokenTimeMillis);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    public void reset() {
        // Only the access token and its timing are cleared; refreshToken and tokenType survive,
        // yet isLoggedIn turns false.
        accessToken = null;
        expiresIn = 0L;
        tokenTimeMillis = 0L;
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    @Override
    public String getUserId() {
        return redirectUri;
    }

    public HashMap<String, String> getScopes() {
        return null;
    }

    public String getScope() {
        return "scope=*";
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public Result handleResult(int resultCode, Intent data) {
        Result state = Result.ERROR;
        // Any code other than Activity.RESULT_OK, or a null intent, yields ERROR.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // getString throws when access_token, token_type or expires_in is missing, which
                // lands in the catch and leaves ERROR; refresh_token alone is optional.
                String config = data.getStringExtra("auth_config");
                JSONObject params = new JSONObject(config);
                accessToken = params.getString("access_token");
                tokenType = params.getString("token_type");
                refreshToken = params.optString("refresh_token", null);
                expiresIn = params.getLong("expires_in");
                // The issue time is always taken as now, because the login result carries no
                // timestamp.
                tokenTimeMillis = System.currentTimeMillis();
                state = Result.OK;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    @Override
    public Result checkStatus(Context context) {
        // Without an access token the answer is NEED_AUTH regardless of the timing fields.
        Result state = Result.NEED_AUTH;
        if (accessToken != null) {
            long nowSec = System.currentTimeMillis() / 1000L;
            // For example, with tokenTimeMillis 1,000,000,000 and expiresIn 172,800, expirySec is
            // 1,172,800; at nowSec 1,000,000 the check is 1,086,400 <= 1,172,800, which gives OK.
            long expirySec = (tokenTimeMillis + (expiresIn * 1000L)) / 1000L;
            // the token counts as valid only while it lasts at least one more day
            boolean valid = nowSec + 86400L <= expirySec;
            state = (valid ? Result.OK : Result.NEED_REFRESH);
        }
        return state;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getTokenRevokeUrl() {
        return revokeUrl;
    }

    public String getRefreshUrl() {
        return refreshUrl;
    }

    @Override
    public Intent createLoginIntent(Context context) {
        // The intent is built from this instance, so the endpoints and credentials loaded in the
        // constructor are the ones in use during login.
        return OAuth2Activity.createIntent(context, this);
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    @Override
    public SyncResult refreshToken() {
        // Each failure stores its exception on the shared ERROR constant and makes it the result
        // status, so the later check finds the exception through result.status.
        Result error = Result.ERROR;
        SyncResult result = new SyncResult();
        result.status = Result.OK;
        HttpsURLConnection conn = null;

        // The grant uses the refresh token held now; the request is posted to tokenUrl, not
        // refreshUrl.
        FormParams params = new FormParams();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        try {
            URL url = new URL(tokenUrl);
            conn = (HttpsURLConnection) url.openConnection();
            // The connect timeout is 15 s and the read timeout is 20 s, the same as in the upload.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            HttpUtils.writeForm(conn, params);
            InputStream input = new BufferedInputStream(conn.getInputStream());
            JSONObject obj = HttpUtils.readJson(input);
            conn.disconnect();
            // The new token is only returned as raw JSON text in result.token; this object's
            // fields stay unchanged until something passes that text to setToken.
            result.token = obj.toString();
        } catch (MalformedURLException e) {
            error.lastException = e;
            result.status = error;
        } catch (ProtocolException e) {
            error.lastException = e;
            result.status = error;
        }catch (IOException e) {
            error.lastException = e;
            result.status = error;
        }catch (JSONException e) {
            error.lastException = e;
            result.status = error;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (result.status.lastException != null) {
            result.status.lastException.printStackTrace();
        }

        return result;
    }

    @Override
    public void prepare(Context context) {
    }

    @Override
    public SyncResult fetchActivities(long workoutId, Context context) {
        SyncResult result = new SyncResult();
        OutputStream output;
        InputStream input;
        Result error = Result.ERROR;
        // Any status other than OK, such as NEED_REFRESH or NEED_AUTH, is returned at once so the
        // caller can log in or refresh first.
        result.status = checkStatus(null);
        if (result.status != Result.OK) {
            return result;
        }
        UserProfile profile = new UserProfile(context);
        // The access token is sent as a query parameter on the upload URL, not as a header.
        String basePostUrl = uploadUrl + "?access_token=" + accessToken;
        JSONObject postData = new JSONObject();
        HttpsURLConnection conn = null;
        output = null;
        OutputStreamWriter writer = null;
        JSONArray keysArray = new JSONArray();
        JSONArray valuesArray = new JSONArray();
        JSONArray distValuesArray = new JSONArray();
        JSONArray latValuesArray = new JSONArray();
        JSONArray lonValuesArray = new JSONArray();
        JSONArray clockValuesArray = new JSONArray();
        JSONArray altValuesArray = new JSONArray();
        JSONArray pauseIndexes = new JSONArray();
        PointCursorIterator track = null;
        SegmentCursorIterator segments = null;

        MatDbProviderUtils db = new MatDbProviderUtils(context);
        TrackRecorder holder = db.loadWorkoutHolderById(workoutId);
        WorkoutSummary data = holder.getSession();
        final String externalId = data.uuid;

        // A workout without a uuid is rejected before any request is made, because that uuid is
        // sent as externalId.
        if (externalId == null || externalId.isEmpty()) {
            result.status = error;
            return result;
        }
        try {
            postData.put("startDateTimeLocal", DateUtils2.formatIsoWithOffset(data.startTime));
            // Distance and duration are each divided by 1000 before they are sent.
            postData.put("distance", data.getDistance() / 1000.0);
            postData.put("duration", data.getDuration() / 1000.0);
            postData.put("activityType", "running");
            postData.put("notes", data.note);
            postData.put("heartRateAverage", (int) data.evrHr);
            postData.put("heartRateMax", data.maxHr);
            postData.put("heartRateMin", data.minHr);
            postData.put("bodyWeight", profile.getWeight());

            // A fitness value outside 0 to 4 leaves howFelt out of the request entirely.
            switch (data.fitness) {
                case 0:
                    postData.put("howFelt", "unstoppable");
                    break;
                case 1:
                    postData.put("howFelt", "great");
                    break;
                case 2:
                    postData.put("howFelt", "soso");
                    break;
                case 3:
                    postData.put("howFelt", "tired");
                    break;
                case 4:
                    postData.put("howFelt", "injured");
                    break;
                default:
                    break;
            }

            if (data.hasTemperature) {
                postData.put("temperature", data.temperature);
            }
            // Weather codes 1 and 2 both map to cloudy, and any other unlisted code omits
            // weatherType.
            switch (data.weather) {
                case 0:
                    postData.put("weatherType", "clear");
                    break;
                case 1:
                case 2:
                    postData.put("weatherType", "cloudy");
                    break;
                case 3:
                    postData.put("weatherType", "rain");
                    break;
                case 4:
                    postData.put("weatherType", "snow");
                    break;
                default:
                    break;
            }

            postData.put("externalDeviceType", "Google");
            postData.put("externalId", data.uuid);
            postData.put("externalAppVersion", data.appVersionCode);
            // energy is stored in joules, the service expects kcal
            postData.put("calories", (int) Math.round(data.energy * 0.0002388458966275));
            // This array is added now but filled during the point loop; the JSON holds a reference
            // to it, so the indexes added later still appear in the body.
            postData.put("pauseIndexes", pauseIndexes);

            // The keys and value arrays are parallel: the nth key names the nth column, and sample
            // i is position i in every column, so the two orders must match.
            keysArray.put("distance");
            keysArray.put("latitude");
            keysArray.put("longitude");
            keysArray.put("clock");
            keysArray.put("elevation");

            valuesArray.put(distValuesArray);
            valuesArray.put(latValuesArray);
            valuesArray.put(lonValuesArray);
            valuesArray.put(clockValuesArray);
            valuesArray.put(altValuesArray);

            track = new PointCursorIterator(db, workoutId);
            segments = new SegmentCursorIterator(holder.store, workoutId);
            // lastDist grows only from distance differences within one segment, so ground covered
            // across a segment break is not counted. For example, points (seg1, 100 m), (seg1, 150
            // m), (seg2, 0 m) and (seg2, 40 m) give 0, 0.05, 0.05 and 0.09.
            double lastDist = 0;
            // Starting at -1 lets a first point whose duration is 0 be written.
            long prevClock = -1;

            TrackPoint prev = null;
            int index = 0;
            while (track.hasNext()) {
                TrackPoint p = (TrackPoint) track.next();
                if (prev != null) {
                    if (p.segment == prev.segment) {
                        lastDist += (p.distance - prev.distance);
                    } else {
                        // a new segment marks a pause before the next written sample
                        pauseIndexes.put(index);
                    }
                }
                long t = p.duration;
                // Points whose time is not later than the last written sample's are skipped, so
                // the clock keeps rising. Their distance is still added to lastDist, so it
                // appears in the next written sample.
                if (prevClock < t) {
                    // Clock values are the point durations divided by 1000, and they rise strictly
                    // because of the check above.
                    clockValuesArray.put(t / 1000.0);
                    latValuesArray.put(p.latitude);
                    lonValuesArray.put(p.longitude);
                    altValuesArray.put(p.altitude);
                    distValuesArray.put(lastDist / 1000.0);
                    index++;
                    prevClock = t;
                }
                prev = p;
            }

            postData.put("recordingKeys", keysArray);
            postData.put("recordingValues", valuesArray);

            URL url = new URL(basePostUrl);
            conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            output = conn.getOutputStream();
            writer = new OutputStreamWriter(output, "UTF-8");

            writer.write(postData.toString());
            writer.flush();

            // The body is read from the error stream when the code is not 200, so a JSON error
            // reply still sets result.json and leaves the status OK; store then decides from its
            // content.
            int responseCode = conn.getResponseCode();
            input = null;
            try {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    input = conn.getInputStream();
                } else {
                    input = conn.getErrorStream();
                }

                StringBuilder builder = new StringBuilder();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // A body that is not valid JSON throws here and ends in the outer catch, which
                // sets the ERROR status.
                result.json = new JSONObject(builder.toString());
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from building the payload to reading the reply, is reported only as
            // ERROR with the exception attached.
            result.status = error;
            error.lastException = e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both cursor iterators are closed here, even on the early failure paths inside the
            // try, so their database cursors are not leaked.
            if (track != null) {
                track.closeCursor();
            }
            if (segments != null) {
                segments.closeCursor();
            }
        }
        return result;
    }
}
