/*
 * Checks whether the stored user profile is complete: gender, height, birth date with a minimum
 * age, and at least one recorded body weight. load resets the four flags to true and clears each
 * one whose data is missing. The weight check runs on its own thread, which then calls the
 * listener on the main thread. getFlags therefore reflects all four checks only after onLoaded.
 */
package app.userdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.prefs2.TimeSource;

public final class UserStatusLoader {

    public final Context appContext;
    /**
     * All flags start true and stay true until load finds the data missing.
     */
    public boolean hasUserProfile = true;
    public boolean hasWeightData = true;
    public boolean hasHeightData = true;
    public boolean isOldEnough = true;
    /**
     * Called on the main thread when the weight check ends.
     */
    public Listener listener;

    public interface Listener {
        void onLoaded();
    }

    public UserStatusLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    public final void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Reset first, so a repeated load reflects the current preferences.
        hasUserProfile = true;
        hasWeightData = true;
        hasHeightData = true;
        isOldEnough = true;

        try {
            // Check for gender
            String gender = prefs.getString(appContext.getResources().getString(R.string.pref_gender_key), "-1");
            if (gender != null) {
                // The default -1 also covers an absent key, so a missing gender counts as no
                // profile.
                if (gender.equalsIgnoreCase("-1")) hasUserProfile = false;
            }

            // check for height
            float height = prefs.getFloat(appContext.getResources().getString(R.string.pref_height_key), -1);
            // A missing height reads as -1, so an absent height and a non-positive one both count
            // as no data.
            if (height <= 0) hasHeightData = false;

            // Check for birth date
            String birthDate = prefs.getString(appContext.getResources().getString(R.string.pref_birthdate_key), "");
            // An empty birth date fails the age check. A birth date that cannot be parsed throws
            // and leaves isOldEnough true.
            if (birthDate != null && birthDate.isEmpty()) {
                isOldEnough = false;
            } else try {
                Calendar dob = new GregorianCalendar(Locale.US);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                dob.setTime(simpleDateFormat.parse(prefs.getString(appContext.getResources().getString(R.string.pref_birthdate_key), "")));
                float age;
                int[] ageArr = UserProfile.computeAge(dob.getTime(), TimeSource.getInstance2().now());
                // Whole years, plus months over 12, plus days over 365. For example, 5 years, 0
                // months and 30 days give about 5.082, which is below the threshold, so
                // isOldEnough becomes false.
                age = (float) ageArr[0] + ((float) (ageArr[1] / 12f)) + ((float) (ageArr[2] / 365f));
                isOldEnough = age >= 5.086073033;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Check for at least one body weight data
            final Thread thread = new Thread("Load_Last_User_Weight") {
                @Override
                public void run() {
                    MatDbProviderUtils dbUtil = new MatDbProviderUtils(appContext);
                    float weight = (float) dbUtil.latestWeight();
                    if (weight <= 0) hasWeightData = false;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listener != null) listener.onLoaded();
                    });
                }
            };
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean[] getFlags() {
        // The flags come in this order: profile, weight, height, age.
        return new boolean[]{hasUserProfile, hasWeightData, hasHeightData, isOldEnough};
    }
}
