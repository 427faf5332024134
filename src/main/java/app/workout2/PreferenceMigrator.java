/*
 * Writes default values for several workout display settings in the default shared preferences.
 * One block of six defaults depends on AppHelpers.L; then three blocks each read the is_online_key
 * string as a yyyy-MM-dd day and, unless that day lies at or after now, switch off some display
 * options. The blocks run in order and later writes win, so the full screen mode set true in the
 * first block is turned off again by the last block whenever the stored day is not ahead of now.
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import com.mivatec.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.prefs2.TimeSource;

public final class PreferenceMigrator {
    public static void migrateDefaults(Context context) {
        // A null context makes the call a no-op.
        if (context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        
        if (!androidx.activity.AppHelpers.L(context)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(context.getString(R.string.workout_fragment_landscape_mode_key), false);
            edit.putBoolean(context.getString(R.string.workout_fragment_lap_mode_key), false);
            edit.putBoolean(context.getString(R.string.workout_fragment_full_screen_mode_key), true);
            edit.putBoolean(context.getString(R.string.workout_display_reconnect_dialog), false);
            edit.putString(context.getString(R.string.workout_display_number_of_grids_key), "0");
            edit.putBoolean(context.getString(R.string.workout_display_screen_on_while_recording_key), false);
            edit.apply();
        }

        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
        String isOnline = prefs2.getString(context.getResources().getString(R.string.is_online_key), "");

        // Parsed at midnight in the default time zone, so a stored day equal to today is already
        // before now and counts as past.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date startDate = null;
        try {
            // The default "" or any text that does not parse throws ParseException, leaving
            // startDate null, which becomes 0 and so counts as past.
            startDate = df.parse(isOnline);
        } catch (ParseException ignored) {
        }

        long nowMillis = TimeSource.getInstance2().now();
        long userUpdateMillis = (startDate == null) ? 0L : startDate.getTime();

        // Only a stored day at or after the current time leaves these settings untouched.
        if (userUpdateMillis >= nowMillis) {

        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.workout_fragment_landscape_mode_key), false);
            editor.putBoolean(context.getString(R.string.workout_fragment_pbs_list_visibility_key), false);
            editor.apply();
        }


        // The same test is repeated, this time for lap mode only.
        SharedPreferences prefs3 = PreferenceManager.getDefaultSharedPreferences(context);
        String isOnline2 = prefs3.getString(context.getResources().getString(R.string.is_online_key), "");

        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date startDate2 = null;
        try {
            startDate2 = df2.parse(isOnline2);
        } catch (ParseException ignored) {
        }

        long nowMillis2 = TimeSource.getInstance2().now();
        long userUpdateMillis22 = (startDate2 == null) ? 0L : startDate2.getTime();

        if (userUpdateMillis22 >= nowMillis2) {

        } else {
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putBoolean(context.getString(R.string.workout_fragment_lap_mode_key), false);
            editor2.apply();
        }


        // The same test once more for full screen mode; since it runs after the first block, its
        // false overrides the true written there.
        SharedPreferences prefs4 = PreferenceManager.getDefaultSharedPreferences(context);
        String isOnline3 = prefs4.getString(context.getResources().getString(R.string.is_online_key), "");

        DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date startDate3 = null;
        try {
            startDate3 = df3.parse(isOnline3);
        } catch (ParseException ignored) {
        }

        long nowMillis3 = TimeSource.getInstance2().now();
        long userUpdateMillis32 = (startDate3 == null) ? 0L : startDate3.getTime();

        if (userUpdateMillis32 >= nowMillis3) {

        } else {
            SharedPreferences.Editor editor3 = prefs.edit();
            editor3.putBoolean(context.getString(R.string.workout_fragment_full_screen_mode_key), false);
            editor3.apply();
        }
    }
}
