/*
 * Keeps counters and last-event times for Smashrun clicks, Smashrun uploads and Google Drive syncs
 * in the app's default SharedPreferences, and reports them as one JSON object. A single lazily
 * created instance is shared. Its recording methods are synchronized so that read-increment-write
 * steps on a counter do not interleave within that instance. Each recorder bumps a capped counter,
 * stamps the time from Swatch.currentTimeMillis and saves with apply(). getJson reads the same
 * keys back and converts milliseconds to seconds.
 */
package com.mivatec.global_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorMemory {

    private final static String TAG = ErrorMemory.class.getName();
    private final boolean DEBUG = false;

    /**
     * getJson reads every key the recorders write, so renaming a key leaves values already stored
     * under the old name unread.
     */
    private static final String SR_KEY = "sr_key"; //Smashrun
    private static final String SRT_KEY = "srt_key"; //Smashrun time
    private static final String SU_KEY = "su_key"; //Smashrun Upload done
    private static final String SUT_KEY = "sut_key"; // Smashrun Upload time
    private static final String GDS_KEY = "gds_key"; //Google Drive sync done
    private static final String GDST_KEY = "gdst_key"; // Google Drive sync time
    private static final String GDE_KEY = "gde_key"; // Google Drive Errors

    private static final int MAXLOGS = 10;

    //SingleToneForFun
    private static ErrorMemory mErrorMemory = null;

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    private ErrorMemory(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // retaining a shorter-lived context.
        mContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Only the context from the first call decides which preferences are used; contexts passed
     * later are ignored.
     */
    public static ErrorMemory getInstance(Context context) {
        if (mErrorMemory == null)
            mErrorMemory = new ErrorMemory(context);
        return mErrorMemory;
    }



    /**
     * Only the exact string "Smashrun" is counted; null or any other name leaves preferences
     * untouched.
     */
    public synchronized void clickRegister(String serviceName) {

        if (serviceName != null) {
            if (serviceName.equals("Smashrun")) {
                int maxint = 255; //maximum number of Ints
                int count = mSharedPreferences.getInt(SR_KEY, 0);
                // The counter stops at 255: a stored 255 stays 255 while the timestamp still
                // updates.
                if (count < maxint) count++;// let it stop at maximum
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putInt(SR_KEY, count);
                edit.putLong(SRT_KEY, Swatch.getInstance().currentTimeMillis());
                edit.apply();
            }
        }

    }


    public synchronized void uploadedSmashrunWorkout(JSONObject json) {

        if (json != null) {
            // An upload is counted only when the response has an activityIds key; the key's value
            // is not inspected.
            if (json.has("activityIds")) {
                // The cap is 16777215 (2^24 − 1), so 16777214 becomes 16777215 and stays there.
                int maxint = 16777215; //maximum number of Ints
                int count = mSharedPreferences.getInt(SU_KEY, 0);
                if (count < maxint) count++;// let it stop at maximum
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putInt(SU_KEY, count);
                edit.putLong(SUT_KEY, Swatch.getInstance().currentTimeMillis());
                edit.apply();
            }
        }

    }


    /**
     * The sync counter and time update on every call. When count is null or empty, any earlier
     * error list under GDE_KEY is kept.
     */
    public synchronized void syncedGoogleDrive(ArrayList<Integer[]> count) {
        int maxint = 16777215; //maximum number of Ints
        int gdscount = mSharedPreferences.getInt(GDS_KEY, 0);
        if (gdscount < maxint) gdscount++;// let it stop at maximum

        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(GDS_KEY, gdscount);
        edit.putLong(GDST_KEY, Swatch.getInstance().currentTimeMillis());

        if (count != null) {
            if (count.size() > 0) {
                // store first 20 errors
                try {
                    int size = count.size();
                    // Only the first 20 entries are stored, so 35 pairs keep 20. An entry with
                    // fewer than two elements, or a null entry, throws inside the loop and
                    // replaces the list with an empty array.
                    if (size > 20) size = 20;
                    JSONArray gdountarrary = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        Integer[] error = count.get(i);
                        JSONArray gdarray = new JSONArray();
                        // Each entry becomes a two-element JSON array, so the stored text has the
                        // shape [[a,b],[c,d]].
                        gdarray.put(error[0]);
                        gdarray.put(error[1]);
                        gdountarrary.put(gdarray);
                    }
                    edit.putString(GDE_KEY, gdountarrary.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    edit.putString(GDE_KEY, "[]");
                }
            }
        }
        // The counter, the time and, when built, the error list are committed together. apply()
        // updates memory at once and writes to disk asynchronously.
        edit.apply();
    }


    /**
     * Builds a version-1 report. Keys never written default to zero counts, zero times and an
     * empty error list.
     */
    public synchronized JSONObject getJson() {

        //Smashrun
        int count = mSharedPreferences.getInt(SR_KEY, 0);
        long timeseconds = mSharedPreferences.getLong(SRT_KEY, 0);
        // Integer division drops the leftover milliseconds: 1500123 ms becomes 1500 s.
        long time = timeseconds / (1000);// to seconds
        //Smashrun Upload
        int count_upload = mSharedPreferences.getInt(SU_KEY, 0);
        long timeseconds_upload = mSharedPreferences.getLong(SUT_KEY, 0);
        long time_upload = timeseconds_upload / (1000);// to seconds


        //Google Drive
        int driverrorcount = mSharedPreferences.getInt(GDS_KEY, 0);
        long drivetimeseconds = mSharedPreferences.getLong(GDST_KEY, 0);
        long drivetime = drivetimeseconds / (1000);// to seconds
        String drivelog = mSharedPreferences.getString(GDE_KEY, "[]");

        JSONObject json = new JSONObject();

        try {

            json.put("version", 1);
            // Holds the default locale's string form, such as en_US.
            json.put("cc", Locale.getDefault().toString());
            json.put("sr", count);
            json.put("srt", time);
            json.put("su", count_upload);
            json.put("sut", time_upload);

            json.put("gds", driverrorcount);
            json.put("gdst", drivetime);
            // Parsing the stored text embeds the errors as nested arrays rather than a string. If
            // parsing fails, the catch leaves gde out while the keys already put remain.
            json.put("gde", new JSONArray(drivelog));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }


    private String encodeString(String input) {
        String rValue = "";
        try {
            // Base64.DEFAULT inserts line breaks in long output. A null input is not caught and
            // throws.
            rValue = Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        return rValue;
    }



    private String decodeString(String input) {
        String rValue = "";
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which this catch
            // does not handle.
            byte[] encrypedPwdBytes = Base64.decode(input, Base64.DEFAULT);
            rValue = new String(encrypedPwdBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return rValue;
    }


    /**
     * Returns fixed values with the same keys and nesting as getJson, with gde holding three
     * pairs.
     */
    private JSONObject getTestJson() {

        JSONObject json = new JSONObject();

        try {

            json.put("version", 1);
            json.put("cc", Locale.getDefault().toString());
            json.put("sr", 2);
            json.put("srt", 3);
            json.put("su", 4);
            json.put("sut", 5);
            json.put("gds", 6);
            json.put("gdst", 7);

            JSONArray array = new JSONArray();
            JSONArray array1 = new JSONArray();
            JSONArray array2 = new JSONArray();

            array.put(1);
            array.put(2);

            array1.put(2);
            array1.put(2);

            array2.put(3);
            array2.put(3);

            JSONArray super_array = new JSONArray();

            super_array.put(array);
            super_array.put(array1);
            super_array.put(array2);

            json.put("gde", super_array);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return json;

    }

}
