/*
 * Decides whether the user profile is complete enough to use. Gender, body size and birthday come
 * from the default shared preferences, and weight comes from the user-data database; each of the
 * four checks sets its own flag. checkSettings resets all four flags, re-evaluates them and
 * returns true only when every one passes, and whichSetting then reports the flags from the latest
 * run. The checked flag is separate state that callers set and read; nothing in this class changes
 * it.
 */
package com.mivatec.datahub;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalsarix.db.MatDb_UserData;
import com.mivatec.R;
import com.mivatec.global_utils.Swatch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class CheckSettingsFilledOut {

    private static final String TAG = "CheckSettingsFilledOut";

    /**
     * Flags start true, so whichSetting called before any checkSettings run reports every setting
     * as present.
     */
    private        boolean        mIsGenderSet      = true;
    private        boolean        mIsWeightSet      = true;
    private        boolean        mIsSizeSet        = true;
    private        boolean        mIsBirthdaySet    = true;
    private        Context        mContext;
    private final  MatDb_UserData mZalretecData;
    private        boolean        mIsChecked;

    CheckSettingsFilledOut(Context context) {
        mContext = context;
        mZalretecData = new MatDb_UserData(mContext);
    }

    public boolean getChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    /**
     * Array order is gender, weight, size, birthday, so callers must index into it by position.
     */
    public boolean[] whichSetting() {
        return new boolean[]{mIsGenderSet, mIsWeightSet, mIsSizeSet, mIsBirthdaySet};
    }

    public boolean checkSettings() {
        boolean isOK = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Reset before each run so that a setting missing last time, and filled out since, is not
        // reported as missing again.
        mIsGenderSet = true;
        mIsWeightSet = true;
        mIsSizeSet = true;
        mIsBirthdaySet = true;

        try {
            // A missing key yields the default "-1", which counts the same as an explicitly unset
            // value.
            String gender = preferences.getString(mContext.getResources().getString(R.string.settings_user_gender_key), "-1");

            if (gender.equalsIgnoreCase("-1"))
                mIsGenderSet = false;

            float weight = mZalretecData.getUserWeight();
            if (weight <= 0.0f)
                mIsWeightSet = false;

            // A missing key returns -1, and a stored zero is also treated as unset.
            float size = preferences.getFloat(mContext.getResources().getString(R.string.settings_user_size_float_key), -1.0f);
            if (size <= 0.0f)
                mIsSizeSet = false;

            final String sBirthday = mContext.getResources().getString(R.string.settings_user_birthday_key);
            if (preferences.getString(sBirthday, "").equalsIgnoreCase("")) {
                mIsBirthdaySet = false;
            } else {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    GregorianCalendar cal = new GregorianCalendar(Locale.US);
                    cal.setTime(simpleDateFormat.parse(preferences.getString(sBirthday, "")));
                    // The returned parts are folded into a fractional age in years: date[0] is
                    // added whole, date[1] divided by 12 and date[2] divided by 365.
                    int[] date = MatDb_UserData.calculateAgeMonthDay(cal.getTime(), Swatch.getInstance().currentTimeMillis());
                    float alter = (float) date[0];
                    alter += ((float) date[1]) / 12.0f;
                    alter += ((float) date[2]) / 365;
                    // The threshold equals 5 + 1/12 + 1/365. For example, parts 5, 1 and 0 give
                    // about 5.0833, which is below it, so the birthday counts as not set.
                    if (alter >= 5.086073033) //Person mindestens 5 Jahre, 1 Monat und 1 Tag alt
                        mIsBirthdaySet = true;
                    else
                        mIsBirthdaySet = false;
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }

        if (!(mIsGenderSet && mIsWeightSet && mIsSizeSet && mIsBirthdaySet))
            isOK = false;

        return isOK;
    }
}
