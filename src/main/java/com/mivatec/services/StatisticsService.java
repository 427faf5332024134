/*
 * Collects the user's profile, device details and the workout statistics for the current and
 * previous calendar month, packs them into one schema-version-2 JSON object and POSTs it to a
 * server URL kept in the provider-backed preferences, authorised by the sync manager's bearer
 * token. onCreate caches the version code, install id and both preference stores, and
 * onHandleIntent depends on them when it runs each intent on the service's worker thread.
 * getUserJson, getDeviceJoson, getSelectionArgs and getDurationBreakdown supply pieces of the
 * request body. A 200 reply goes to receiveJsonResult, which writes login state, user identity and
 * feature flags back into the default shared preferences and then reinitialises ProFeatureManager.
 */
package com.mivatec.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Build;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDb_UserData;
import com.mivatec.R;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.DeviceUtils;
import com.mivatec.global_utils.Swatch;
import com.mivatec.global_utils.TimeConverter;
import com.mivatec.services.export.SyncManagerV2;
import com.mivatec.utils.InstIdService;
import com.mivatec.utils.ProFeatureManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it handles queued intents one at a time on a single background thread, so
 * onHandleIntent may block on network and database work.
 */
public class StatisticsService extends IntentService {

    private static final String TAG = StatisticsService.class.getName();
    private static final boolean DEBUG = false;

    /**
     * Tag handed to TrafficStats so this service's socket traffic is counted apart from other
     * traffic of the app.
     */
    private static final int THREAD_STAT_ID = 100;

    //Request-Data V2
    private static final int SCHEMA_VERSION = 2;

    /**
     * Stays 0 when the package lookup in onCreate fails, and is then sent as the device's
     * versioncode.
     */
    private int mVersionCode;

    /**
     * Read once in onCreate; a null or empty value makes every onHandleIntent return before any
     * work.
     */
    private String mInstId;

    private SharedPreferences mSharedPreferences;

    private ProviderPreferences mDbSharedPreferences;

    public StatisticsService() {
        // The class name also becomes the name of the worker thread.
        super(StatisticsService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            mVersionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e1) {
        }

        // Fetched before any intent is handled, so an id that appears later is only picked up when
        // the service is created again.
        mInstId = InstIdService.getInstance(context).getCurrentInstId();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mDbSharedPreferences = ProviderPreferences.getInstance(context);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        TrafficStats.setThreadStatsTag(THREAD_STAT_ID);
        InputStream is = null;

        // An empty default means "no server URL yet", which the next check turns into an early
        // return.
        final String url = mDbSharedPreferences.getString("sss", "");

        if (url.isEmpty()) {
            //server url not (yet) received
            return;
        }

        if (mInstId == null || mInstId.isEmpty()) {
            // no instId, request not possible
            return;
        }

        // Without a configured sync account there is no access token for the Authorization header,
        // so nothing is sent.
        SyncManagerV2 syncManager = new SyncManagerV2(getApplicationContext(), "Mivatec");
        if (!syncManager.isConfigured()) {
            return;
        }

        long milliSecondsOffset = TimeConverter.getLocalDateOffset() / 1000;
        ContentResolver cr = getContentResolver();

        JSONObject requestDataV2 = new JSONObject();

        Cursor cursor = null;
        try {
            requestDataV2.put("version", SCHEMA_VERSION);
            requestDataV2.put("date", TimeConverter.formatDateTimeIso8601LocalTimezone(Swatch.getInstance().currentTimeMillis()));
            requestDataV2.put("user", getUserJson());
            requestDataV2.put("device", getDeviceJoson());

            // The selection is null, so how the two month strings from getSelectionArgs limit the
            // rows is decided by the provider behind WORKOUTSTATISTICS_URI.
            cursor = cr.query(MatDbProvider.WORKOUTSTATISTICS_URI, null, null, getSelectionArgs(), null);

            // The "statistics" key is added only when rows exist; with no rows the request still
            // goes out, holding just version, date, user and device.
            if (cursor != null && cursor.getCount() > 0) {

                final JSONArray statisticsArray = new JSONArray();
                requestDataV2.put("statistics", statisticsArray);

                // A JSONException for one row is caught inside the loop, so that row is left out
                // and the others are still added.
                while (cursor.moveToNext()) {
                    // STAT QUERY projection index.
                    final int STAT_QUERY_PERIOD_INDEX = 0;
                    // These fixed positions rely on the column order the provider returns for a
                    // null projection; a change there shifts every field.
                    final int STAT_QUERY_LASTCHANGE_INDEX = 1;
                    final int STAT_QUERY_INST_ID_INDEX = 2;
                    final int STAT_QUERY_SPORT_ID_INDEX = 3;
                    final int STAT_QUERY_DISTANCE_INDEX = 4;
                    final int STAT_QUERY_DURATION_INDEX = 5;

                    final String period = cursor.getString(STAT_QUERY_PERIOD_INDEX);
                    final String lastChange = TimeConverter.formatDateTimeIso8601LocalTimezone(cursor.getLong(STAT_QUERY_LASTCHANGE_INDEX));
                    final String instId = cursor.getString(STAT_QUERY_INST_ID_INDEX);
                    final int sportId = cursor.getInt(STAT_QUERY_SPORT_ID_INDEX);
                    final double distance = cursor.getDouble(STAT_QUERY_DISTANCE_INDEX);
                    final long duration = cursor.getLong(STAT_QUERY_DURATION_INDEX);

                    try {
                        JSONObject statisticObject = new JSONObject();
                        statisticObject.put("instid", instId);
                        statisticObject.put("period", period);
                        statisticObject.put("sportid", sportId);
                        // Sent as a formatted string rather than a number, for example 3723456 ms
                        // becomes "1:02:03.456".
                        statisticObject.put("duration",getDurationBreakdown(duration));
                        statisticObject.put("distance", distance);
                        statisticObject.put("lastchange", lastChange);

                        statisticsArray.put(statisticObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The body holds whatever was put before any JSONException, so a partly built object is
        // still sent.
        String request_parameter_string = requestDataV2.toString();

        DataOutputStream os = null;
        HttpURLConnection conn = null;
        try {


            // A malformed URL throws here and falls into the broad catch below, so nothing is
            // sent.
            URL url_domain = new URL(url);
            // The token is read before connecting and is placed in the Authorization header of
            // either branch.
            String token  = syncManager.getSynchronizer().getAccessToken();

            if (URLUtil.isHttpUrl(url)) {
                HttpURLConnection vc = (HttpURLConnection) url_domain.openConnection();
                conn = vc;
                vc.setConnectTimeout(15000);
                vc.setReadTimeout(20000);
                vc.setRequestMethod("POST");
                vc.setRequestProperty("Authorization", "Bearer " + token);
                vc.setRequestProperty("instid", mInstId);
                vc.setRequestProperty("Content-Type", "application/json");
                vc.setRequestProperty("Accept-Encoding", "application/json");
                vc.setUseCaches(false);
                vc.setDoInput(true);
                vc.setDoOutput(true);

                // Connecting first and then writing the body sends it as the POST payload with the
                // headers set above.
                vc.connect();

                // adding request parameters
                os = new DataOutputStream(vc.getOutputStream());
                os.write(request_parameter_string.getBytes("UTF-8"));

                os.flush();
                os.close();
                // Nulling the stream after closing it stops the finally block from closing it a
                // second time.
                os = null;

                // Only a 200 reply is read; any other status ends the attempt without touching
                // preferences.
                if (vc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //# start responsehandler
                    String line;
                    is = vc.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        // Line breaks are put back after each line; they do not affect JSON
                        // parsing.
                        sb.append(line).append("\n");
                    }

                    br.close();
                    line = null;
                    br = null;

                    // Parsing and applying the reply happen inside this try, so an unchecked
                    // exception from it is swallowed by the catch below.
                    receiveJsonResult(sb.toString());
                }
            } else {
                // Same request as the HTTP branch, built on the HTTPS connection type.
                HttpsURLConnection vc = (HttpsURLConnection) url_domain.openConnection();
                conn = vc;
                vc.setConnectTimeout(15000);
                vc.setReadTimeout(20000);
                vc.setRequestMethod("POST");
                vc.setRequestProperty("Authorization", "Bearer " + token);
                vc.setRequestProperty("instid", mInstId);
                vc.setRequestProperty("Content-Type", "application/json");
                vc.setRequestProperty("Accept-Encoding", "application/json");
                vc.setUseCaches(false);
                vc.setDoInput(true);
                vc.setDoOutput(true);

                vc.connect();

                // adding request parameters
                os = new DataOutputStream(vc.getOutputStream());
                os.write(request_parameter_string.getBytes("UTF-8"));

                os.flush();
                os.close();
                os = null;

                if (vc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //# start responsehandler
                    String line;
                    is = vc.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    br.close();
                    line = null;
                    br = null;

                    receiveJsonResult(sb.toString());
                }
            }
        } catch (Exception e) {
        } finally {
            // Cleanup runs on every path: a stream left open by an exception is closed, then the
            // connection is dropped, then any response stream is closed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the "result", "user" and "features" sections in that order inside one try, so a
     * missing or mistyped field in an earlier section skips the later sections and the
     * ProFeatureManager call.
     */
    private void receiveJsonResult(String result_string) {
        try {
            JSONObject jsonResponse = new JSONObject(result_string);

            if (jsonResponse.has("result")) {
                JSONObject jsonResult = jsonResponse.getJSONObject("result");
                // getInt throws when "errorcode" is absent, which skips everything after it.
                int error_code = jsonResult.getInt("errorcode");

                switch (error_code) {
                    // Code 4 logs the user out: the stored auth config is deleted, the
                    // developer-mode flags are reset, email and name are blanked, and a new login
                    // is requested. Other codes change nothing.
                    case 4: { //Login-Required
                        //delete Token from Settings
                        SyncManagerV2.delAuthConfig(getApplicationContext(), "Mivatec");

                        //delete Developermode token
                        SharedPreferences.Editor editor = mSharedPreferences.edit();

                        editor.putBoolean(getString(R.string.settings_developermode_key), false);
                        editor.putBoolean("bdros", false);

                        //delete user-email
                        editor.putString(getApplicationContext().getResources().getString(R.string.pref_useremail_key), "");
                        editor.putString(getApplicationContext().getResources().getString(R.string.pref_username_key), "");

                        editor.putBoolean(getApplicationContext().getResources().getString(R.string.pref_need_new_login_key), true);

                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();

                        break;
                    }
                }
            }

            if (jsonResponse.has("user")) {
                JSONObject jsonUser = jsonResponse.getJSONObject("user");
                // Both fields are required; if either is missing the user is not stored and the
                // feature flags below are skipped.
                String user_email = jsonUser.getString("email");
                String user_name = jsonUser.getString("name");

                final SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(this.getResources().getString(R.string.pref_useremail_key), user_email);
                editor.putString(this.getResources().getString(R.string.pref_username_key), user_name);
                editor.apply();
            }

            if (jsonResponse.has("features")) {
                JSONObject jsonFeatures = jsonResponse.getJSONObject("features");

                boolean showautopause = jsonFeatures.getBoolean("showautopause");
                boolean showdisplayon = jsonFeatures.getBoolean("showdisplayon");
                // Stored as received; getDeviceJoson sends the same preference back as
                // testerexpiredate on the next request.
                String tester_expire_date = jsonFeatures.getString("testerexpiredate");

                final SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(this.getResources().getString(R.string.pref_showautopause_key), showautopause);
                editor.putBoolean(this.getResources().getString(R.string.pref_showdisplayon_key), showdisplayon);
                editor.putString(this.getResources().getString(R.string.pref_testerexpiredate_key), tester_expire_date);
                editor.apply();
            }

            // Runs only when all sections present were read without error, so it sees the flags
            // written just above.
            ProFeatureManager.initProFeatures(getApplicationContext());

        } catch (Exception e) {
        }

    }

    private JSONObject getDeviceJoson() {

        JSONObject jsonDevice = new JSONObject();

        try {
            final String locale = Locale.getDefault().getLanguage();
            final String lastRequestDate = TimeConverter.formatDateTimeIso8601LocalTimezone(Swatch.getInstance().currentTimeMillis());
            final int api = Build.VERSION.SDK_INT;
            final String manufacturer = DeviceUtils.getManufacturerName(true);
            final String model = DeviceUtils.getModelName(true);

            final String latKey = getResources().getString(R.string.pref_lastknownlocation_lat_key);
            // The location is read as an int with 0 as default, so a device with no stored
            // location sends 0 and 0.
            final int lat = mSharedPreferences.getInt(latKey, 0);

            final String lonKey = getResources().getString(R.string.pref_lastknownlocation_lon_key);
            final int lon = mSharedPreferences.getInt(lonKey, 0);

            final String testerAppExpireKey = getResources().getString(R.string.pref_testerexpiredate_key);
            final String testerAppExpiredate = mSharedPreferences.getString(testerAppExpireKey, "");

            // A JSONException from any put leaves the fields put so far, and the partial object is
            // still returned.
            jsonDevice.put("versioncode", mVersionCode);
            jsonDevice.put("instid", mInstId);
            jsonDevice.put("locale", locale);
            jsonDevice.put("lastrequestdate", lastRequestDate);
            jsonDevice.put("api", api);
            jsonDevice.put("manufacturer", manufacturer);
            jsonDevice.put("model", model);
            jsonDevice.put("lastlat", lat);
            jsonDevice.put("lastlon", lon);
            jsonDevice.put("testerexpiredate", testerAppExpiredate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonDevice;
    }

    private JSONObject getUserJson() {
        JSONObject jsonUser = new JSONObject();

        try {

            final String lastUpdate = TimeConverter.formatDateTimeIso8601LocalTimezone(Swatch.getInstance().currentTimeMillis());
            MatDb_UserData matDb_userData = new MatDb_UserData(this);

            final String birthdayKey = getResources().getString(R.string.global_settings_user_birthday_key);
            final String birthday = mSharedPreferences.getString(birthdayKey, "");

            // The ordinal depends on the declaration order of the gender enum, so reordering it
            // changes the number sent.
            final int gender = matDb_userData.getUserGender().ordinal();

            // in cm
            final int height = (int)(matDb_userData.getUserHeight()*100f);

            final int maxhr = matDb_userData.getMaxHr();

            // Unit settings are stored as strings; a value that is not numeric throws
            // NumberFormatException, which the JSONException catch here does not handle.
            final int unitLength = Integer.parseInt(mSharedPreferences.getString(getResources().getString(R.string.settings_app_unit_length_key),"0"));
            final int unitEnergy = Integer.parseInt(mSharedPreferences.getString(getResources().getString(R.string.settings_app_unit_energy_key),"0"));
            final int unitTemperature = Integer.parseInt(mSharedPreferences.getString(getResources().getString(R.string.settings_app_unit_temperature_key),"0"));
            final int unitWeight = Integer.parseInt(mSharedPreferences.getString(getResources().getString(R.string.settings_app_unit_weight_key),"0"));

            jsonUser.put("lastupdate", lastUpdate);
            jsonUser.put("birthday", birthday);
            jsonUser.put("gender", gender);
            jsonUser.put("height", height);
            jsonUser.put("maxhr", maxhr);
            jsonUser.put("unitlength", unitLength);
            jsonUser.put("unitenergy", unitEnergy);
            jsonUser.put("unittemperature", unitTemperature);
            jsonUser.put("unitweight", unitWeight);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonUser;
    }

    /**
     * Builds "YYYY-MM" keys for the current and the previous month, always with a two-digit month.
     */
    private static String[] getSelectionArgs() {
        String[] selectionArgs = new String[2];

        final Calendar calendar = Calendar.getInstance();

        int year_current = calendar.get(Calendar.YEAR);
        int month_current = calendar.get(Calendar.MONTH) + 1; //begin with 0

        //calculate last month
        calendar.add(Calendar.MONTH, -1);
        int month_last = calendar.get(Calendar.MONTH) + 1; //begin with 0
        int year_last = calendar.get(Calendar.YEAR);

        int length_current = String.valueOf(month_current).length();
        int length_last = String.valueOf(month_last).length();

        // Months 1 to 9 get a leading zero, so month 3 gives "Y-03" and month 11 gives "Y-11".
        if (length_current==1) {
            selectionArgs[0] = String.format("%s-0%s", year_current, month_current);
        } else {
            selectionArgs[0] = String.format("%s-%s", year_current, month_current);
        }

        if (length_last==1) {
            selectionArgs[1] = String.format("%s-0%s", year_last, month_last);
        } else {
            selectionArgs[1] = String.format("%s-%s", year_last, month_last);
        }

        return selectionArgs;
    }

    /**
     * Splits a millisecond count into hours, minutes, seconds and milliseconds by taking off each
     * whole unit in turn.
     */
    public static String getDurationBreakdown(long duration) {

        if(duration >= 0) {
            // Hours have no upper bound and no padding, so 90000000 ms gives "25:00:00.000".
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            // Taking off the whole hours first leaves the remainder for minutes, for example
            // 3723456 minus 3600000 leaves 123456 ms, which is 2 minutes.
            duration -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            duration -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            duration -= TimeUnit.SECONDS.toMillis(seconds);

            // A fixed locale keeps the output independent of the device's default locale; minutes
            // and seconds are padded to two digits and milliseconds to three.
            return String.format(Locale.GERMAN,"%d:%02d:%02d.%03d", hours, minutes, seconds, duration);
        } else {
            // A negative duration returns this constant, which has a shorter shape than the normal
            // hours:minutes:seconds.millis form.
            return "00:00.0";
        }
    }
}
