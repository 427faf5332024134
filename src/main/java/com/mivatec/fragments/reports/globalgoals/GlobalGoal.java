/*
 * Holds one activity goal (its sports, period, target value and type) plus data about when it was
 * last reached, and converts it to and from a JSON object with short fixed keys. Both JSON
 * constructors run init, and getJson writes the reverse; the reached fields are written only once
 * mReachedValue is positive. Two MD5 hashes derive hex identifiers: one from the goal's defining
 * settings, and one from the calendar period that is current when it is called.
 */
package com.mivatec.fragments.reports.globalgoals;

import android.content.Context;

import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.utils.WorkoutFormater;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalGoal {

    private static final String TAG = GlobalGoal.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Period codes switched on by getActualPeriodHash; the period selector lists items with the
     * matching ids 0, 1 and 2.
     */
    public static final int PERIOD_WEEK = 0;
    public static final int PERIOD_MONTH = 1;
    public static final int PERIOD_YEAR = 2;

    /**
     * Key strings are stored as written, "tilte" included; changing one stops init from reading
     * data already saved under the old key.
     */
    private static final String TITLE = "tilte";
    private static final String TYPE = "type";
    private static final String PERIOD = "period";
    private static final String VALUE = "value";
    private static final String SPORTS = "sports";

    private static final String ISENLARGED = "isenlarged";

    private static final String REACHEDSTART = "rstart";
    private static final String REACHEDEND = "rende";
    private static final String REACHEDTIMESTAMP = "rtime";

    private static final String REACHEDAFTERDAYS = "rdays";
    private static final String REACHEDVALUE = "rvalue";
    private static final String REACHEDDATEOFFSET = "rdateoffset";

    /**
     * mUUID, mId and mVersion are neither written by getJson nor read by init; the list fragment
     * sets id and version from database columns after parsing.
     */
    private String mTitle, mUUID;
    private double mValue;
    private int mPeriod;
    private int mType;
    private int[] mSportNumbers;

    private double mReachedValue;

    private boolean mIsEnlarged;

    /**
     * Stays -1 until setId is called, so a goal built from JSON alone has no row id.
     */
    private long mId = -1;
    private long mVersion;
    private long mReachedStart, mReachedEnd, mReachedTimestamp, mReachedDateOffset;
    private int mReachedAfterDays;

    public GlobalGoal() {
    }

    /**
     * Malformed JSON is only logged and leaves every field at its default: null title, zero
     * numbers and a null sports array.
     */
    public GlobalGoal(String jsonObject) {
        try {
            init(new JSONObject(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GlobalGoal(JSONObject jsonObject) {
        init(jsonObject);
    }

    /**
     * Null input leaves the defaults. Missing scalar keys fall back to 0, "" or false, but SPORTS
     * is read with getJSONArray, which throws when the key is absent; the catch then leaves
     * mSportNumbers null and skips isEnlarged and every reached field.
     */
    private void init(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                mTitle = jsonObject.optString(TITLE, "");
                mPeriod = jsonObject.optInt(PERIOD, 0);
                mValue = jsonObject.optDouble(VALUE, 0);
                mType = jsonObject.optInt(TYPE, 0);
                JSONArray sports = jsonObject.getJSONArray(SPORTS);
                mSportNumbers = new int[sports.length()];

                for (int i = 0; i < sports.length(); i++) {
                    mSportNumbers[i] = sports.optInt(i);
                }

                mIsEnlarged = jsonObject.optBoolean(ISENLARGED, false);

                mReachedStart = jsonObject.optLong(REACHEDSTART, 0);
                mReachedEnd = jsonObject.optLong(REACHEDEND, 0);
                mReachedTimestamp = jsonObject.optLong(REACHEDTIMESTAMP, 0);
                mReachedAfterDays = jsonObject.optInt(REACHEDAFTERDAYS, 0);
                mReachedValue = jsonObject.optDouble(REACHEDVALUE, 0);
                mReachedDateOffset = jsonObject.optLong(REACHEDDATEOFFSET, 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached fields are left out while mReachedValue is 0 or below; because init defaults each
     * missing one to 0, such a goal reads back with all reached fields at 0.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TITLE, mTitle);
            jsonObject.put(PERIOD, mPeriod);
            jsonObject.put(VALUE, mValue);
            jsonObject.put(TYPE, mType);

            JSONArray sports = new JSONArray();
            for (int sportNumber : mSportNumbers) {
                sports.put(sportNumber);
            }
            jsonObject.put(SPORTS, sports);

            jsonObject.put(ISENLARGED, mIsEnlarged);

            if (mReachedValue > 0) {
                jsonObject.put(REACHEDSTART, mReachedStart);
                jsonObject.put(REACHEDEND, mReachedEnd);
                jsonObject.put(REACHEDTIMESTAMP, mReachedTimestamp);
                jsonObject.put(REACHEDAFTERDAYS, mReachedAfterDays);
                jsonObject.put(REACHEDVALUE, mReachedValue);
                jsonObject.put(REACHEDDATEOFFSET, mReachedDateOffset);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Scans the whole array without stopping at the first match; a null array yields false.
     */
    public boolean isSportInside(int sportNumber) {
        boolean result = false;
        if (mSportNumbers != null) {
            for (int number : mSportNumbers) {
                if (number == sportNumber) {
                    result = true;
                }
            }
        }
        return result;
    }

    public int[] getSportNumber() {
        return mSportNumbers;
    }

    public void setSportNumber(int[] sportType) {
        mSportNumbers = sportType;
    }

    /**
     * Replaces the sport list with each item's mSeriesId in array order; an empty array gives an
     * empty, non-null list.
     */
    public void setDialog_MenuItem(Dialog_MenuItem[] dialogMenuItem) {
        int numberSports = dialogMenuItem.length;
        mSportNumbers = new int[numberSports];
        for (int i = 0; i < numberSports; i++) {
            mSportNumbers[i] = dialogMenuItem[i].mSeriesId;
        }
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public void setPeriod(int period) {
        mPeriod = period;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getVersion() {
        return mVersion;
    }

    public void setVersion(long mVersion) {
        this.mVersion = mVersion;
    }

    public void setIsEnlarged(boolean isEnlarged) {
        mIsEnlarged = isEnlarged;
    }

    public boolean getIsEnlarged() {
        return mIsEnlarged;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String UUID) {
        this.mUUID = UUID;
    }

    public void setReachedStart(long timeMillis) {
        mReachedStart = timeMillis;
    }

    public long getReachedStart() {
        return mReachedStart;
    }

    public void setReachedEnd(long timeMillis) {
        mReachedEnd = timeMillis;
    }

    public long getReachedEnd() {
        return mReachedEnd;
    }

    public void setReachedTimestamp(long timeMillis) {
        mReachedTimestamp = timeMillis;
    }

    public long getReachedTimestamp() {
        return mReachedTimestamp;
    }

    public void setReachedAfterDays(int days) {
        mReachedAfterDays = days;
    }

    public int getReachedAfterDays() {
        return mReachedAfterDays;
    }

    public void setReachedValue(double reachedValue) {
        mReachedValue = reachedValue;
    }

    public double getReachedValue() {
        return mReachedValue;
    }

    public void setReachedDateOffset(long dateOffset) {
        mReachedDateOffset = dateOffset;
    }

    public long getReachedDateOffset() {
        return mReachedDateOffset;
    }

    /**
     * Type codes 0 to 5 match what TypeSelector_ArrayAdapter.getType returns. Duration gets an
     * empty unit, and any unknown code falls back to the distance unit. A new WorkoutFormater is
     * built on every call.
     */
    public static String getTypeUnit(Context context, int type) {
        WorkoutFormater workoutFormater = new WorkoutFormater(context);
        String result;

        switch (type) {
            case 0: // distance
                result = workoutFormater.getUnitDistance();
                break;
            case 1: // duration
                result = "";
                break;
            case 2: // energy
                result = workoutFormater.getUnitEnergy();
                break;
            case 3: // ascent
                result = workoutFormater.getUnitElevation();
                break;
            case 4: // descent
                result = workoutFormater.getUnitElevation();
                break;
            case 5: // number of workouts
                result = "#";
                break;
            default:
                result = workoutFormater.getUnitDistance();
                break;
        }
        return result;
    }

    /**
     * Hashes "period", the period code, "date" and a key for the current calendar period, so the
     * result stays the same within one week, month or year and changes when that period rolls
     * over. When Calendar.MONTH is 2, a month goal's input ends in "_3", since that field counts
     * from 0. A period code outside 0 to 2 appends nothing after "date", which gives one constant
     * hash.
     */
    public String getActualPeriodHash() {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("period");
        stringBuilder.append(mPeriod);
        stringBuilder.append("date");

        // WEEK_OF_YEAR follows the default locale's first day of the week and minimal days in the
        // first week, so week hashes can differ between locales.
        Calendar calNow = GregorianCalendar.getInstance();

        int year = calNow.get(Calendar.YEAR);
        int month = calNow.get(Calendar.MONTH) + 1;
        int week = calNow.get(Calendar.WEEK_OF_YEAR);

        switch (mPeriod) {
            case PERIOD_WEEK:
                // The week number belongs to its week-based year, which can differ from the
                // calendar year in the first and last days of the year.
                int weekYear = year;
                if (week == 1 && month == 12) {
                    weekYear++;
                } else if (week >= 52 && month == 1) {
                    weekYear--;
                }
                stringBuilder.append(weekYear);
                stringBuilder.append("_");
                stringBuilder.append(week);
                break;
            case PERIOD_MONTH:
                stringBuilder.append(year);
                stringBuilder.append("_");
                stringBuilder.append(month);
                break;
            case PERIOD_YEAR:
                stringBuilder.append(year);
                break;
        }

        return MD5(stringBuilder.toString());
    }

    /**
     * Only sports, period, type and value feed the hash; title, id, enlarged state and reached
     * data do not. Sports {3, 7}, period 1, type 0 and value 50 hash the string
     * "sports3_7_period1type0value50.0", so the order of the sports matters, and a null array
     * contributes only "sports".
     */
    public String getGoalHash() {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("sports");
        if (mSportNumbers != null) {
            for (int s : mSportNumbers) {
                stringBuilder.append(s);
                stringBuilder.append('_');
            }
        }

        stringBuilder.append("period");
        stringBuilder.append(mPeriod);
        stringBuilder.append("type");
        stringBuilder.append(mType);
        stringBuilder.append("value");
        stringBuilder.append(mValue);

        return MD5(stringBuilder.toString());
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, or null if hashing
     * fails.
     */
    private String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                // two hex digits per byte, keeping leading zeros
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
