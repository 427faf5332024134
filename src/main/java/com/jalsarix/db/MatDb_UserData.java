/*
 * Keeps an in-memory profile of the user: gender, height, birthday, age and latest weight. It
 * loads these once in the constructor from the default shared preferences and from the provider's
 * last stored weight. The profile is then used to sort measurements into zones: weight, BMI,
 * body-fat fraction and waist-to-height ratio. Each range method picks a threshold table by the
 * cached age and gender: fixed adult tables, per-year child tables, or an LMS formula over
 * per-month child rows. Each zone method walks the chosen ascending thresholds and maps the first
 * one the value falls below onto the enum constant at the same position. The class also reads and
 * writes the maximum heart rate preference and hands new weight records to a background task for
 * storage.
 */
package com.jalsarix.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.jalsarix.global.R;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.utils.HeartrateExerciseZones;
import com.mivatec.global_utils.Appversion;
import com.mivatec.global_utils.Swatch;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * All profile values are snapshots taken when an instance is built; age in particular is never
 * recomputed afterwards. Only the weight is changed later, by setUserWeight or by the helper tasks
 * and observer at the bottom.
 */
public class MatDb_UserData {
    private static final String TAG = MatDb_UserData.class.getSimpleName();

    /**
     * Zone methods pick a constant with values()[i], where i is the position of the first
     * threshold the value is below. The declaration order of the first five constants must
     * therefore stay aligned with the threshold arrays. UNDEFINED is returned when no table
     * applies.
     */
    public enum Weightzone {
        UNDERWEIGHT,
        NORMAL,
        OWEVRWIGHT,
        OBESE,
        MORBIDLYOBESE,
        UNDEFINED
    }

    /**
     * getWhtrzone maps the five waist-to-height thresholds onto the first five constants by
     * position. A value at or above the last threshold gets MORBIDLYOBESE, so this order must
     * match the whtr arrays.
     */
    public enum Whtrtzone {
        EXTREME_UNDERWEIGHT,
        UNDERWEIGHT,
        NORMAL,
        OWEVRWIGHT,
        OBESE,
        MORBIDLYOBESE,
        UNDEFINED
    }

    /**
     * getAdiposezone maps the three body-fat thresholds onto LOW, NORMAL and HIGH by position.
     * VERYHIGH covers values at or above the last threshold.
     */
    public enum Adiposezone {
        LOW,
        NORMAL,
        HIGH,
        VERYHIGH,
        UNDEFINED
    }

    /**
     * Used for string resources, the default shared preferences, provider access and the app
     * version lookup. It is held strongly for the lifetime of the instance.
     */
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * A value of -1 means unknown. With an age of -1, every age test below (>= 5, >= 20) fails, so
     * most range methods return null. The exception is getWhtrRanges, which falls back to the
     * children table.
     */
    private Gender mGender = null;
    private float mHeight = -1f;
    private float mWeight = -1f;
    private int mAge = -1;
    private long mBirthdayTime = -1;

    /**
     * Each field has its own lock, so single reads and writes are atomic. A method that reads
     * several fields takes each lock separately, though, and can combine values written at
     * different moments.
     */
    private final ReentrantReadWriteLock mLockWeight;
    private final ReentrantReadWriteLock mLockHeight;
    private final ReentrantReadWriteLock mLockGender;
    private final ReentrantReadWriteLock mLockBirthdayTime;
    private final ReentrantReadWriteLock mLockAge;

    public MatDb_UserData(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        MatDbProviderUtils providerUtils = new MatDbProviderUtils(mContext);

        mLockWeight = new ReentrantReadWriteLock();
        mLockHeight = new ReentrantReadWriteLock();
        mLockGender = new ReentrantReadWriteLock();
        mLockBirthdayTime = new ReentrantReadWriteLock();
        mLockAge = new ReentrantReadWriteLock();

        // The gender preference is stored as a string code. A missing key defaults to "0" and
        // becomes MALE, "1" becomes FEMALE, and anything else becomes UNDEFINED.
        String genderString = mSharedPreferences.getString(
                mContext.getResources().getString(R.string.global_settings_user_gender_key), "0");
        if(genderString.equalsIgnoreCase("0"))
            setGender(Gender.MALE);
        else if(genderString.equalsIgnoreCase("1"))
            setGender(Gender.FEMALE);
        else
            setGender(Gender.UNDEFINED);
        // The stored float is divided by 100 before the BMI math squares it; a stored 180 becomes
        // 1.8. A missing key gives -1/100 = -0.01, so an unset height stays non-positive.
        setHeight(mSharedPreferences.getFloat(
                mContext.getResources().getString(R.string.global_settings_user_size_float_key), -1f) / 100);

        // Birthday
        String birthdayString = mSharedPreferences.getString(
                mContext.getResources().getString(R.string.global_settings_user_birthday_key), "");
        // A missing key returns the empty default, which leaves both birthday and age at -1.
        if(!birthdayString.isEmpty()) {
            Locale locale = Locale.getDefault();
            // The pattern expects four-digit year, month, day. The parsed Date is interpreted in
            // the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
            // The US locale only affects calendar rules such as the first day of the week. The
            // instant comes from the parsed Date.
            Calendar calendar = new GregorianCalendar(Locale.US);
            try{
                calendar.setTime(sdf.parse(birthdayString));
                setBirthdayTime(calendar.getTimeInMillis());
                // Age is measured once, against the current time from the Swatch singleton. Later
                // calls to getCurrentUserAge keep returning this value even after a birthday
                // passes.
                setAge(calculateAge(calendar.getTime(), Swatch.getInstance().currentTimeMillis()));
            }catch(ParseException e) {
                setAge(-1);
                setBirthdayTime(-1);
            }
        }
        else {
            setAge(-1);
            setBirthdayTime(-1);
        }

        // This is a synchronous provider read on the constructing thread. Whatever
        // getLastUserWeight returns when no weight exists is cached as is.
        setWeight((float)providerUtils.getLastUserWeight());
    }

    /**
     * Every setter and getter below follows the same pattern: the write lock shuts out readers
     * while assigning, and the read lock lets several readers proceed at once. The finally block
     * releases the lock on every path.
     */
    private void setGender(Gender gender) {
        mLockGender.writeLock().lock();
        try {
            mGender = gender;
        } finally {
            mLockGender.writeLock().unlock();
        }
    }

    private Gender getGender() {
        mLockGender.readLock().lock();
        try {
            return mGender;
        } finally {
            mLockGender.readLock().unlock();
        }
    }

    private void setHeight(float height) {
        mLockHeight.writeLock().lock();
        try {
            mHeight = height;
        } finally {
            mLockHeight.writeLock().unlock();
        }
    }

    private float getHeight() {
        mLockHeight.readLock().lock();
        try {
            return mHeight;
        } finally {
            mLockHeight.readLock().unlock();
        }
    }

    private void setWeight(float weight) {
        mLockWeight.writeLock().lock();
        try {
            mWeight = weight;
        } finally {
            mLockWeight.writeLock().unlock();
        }
    }

    private float getWeight() {
        mLockWeight.readLock().lock();
        try {
            return mWeight;
        } finally {
            mLockWeight.readLock().unlock();
        }
    }

    private void setAge(int age) {
        mLockAge.writeLock().lock();
        try {
            mAge = age;
        } finally {
            mLockAge.writeLock().unlock();
        }
    }

    private int getAge() {
        mLockAge.readLock().lock();
        try {
            return mAge;
        } finally {
            mLockAge.readLock().unlock();
        }
    }

    private void setBirthdayTime(long birthdayTime) {
        mLockBirthdayTime.writeLock().lock();
        try {
            mBirthdayTime = birthdayTime;
        } finally {
            mLockBirthdayTime.writeLock().unlock();
        }
    }

    private long getBirthdayTime() {
        mLockBirthdayTime.readLock().lock();
        try {
            return mBirthdayTime;
        } finally {
            mLockBirthdayTime.readLock().unlock();
        }
    }

    /**
     * Returns the age cached at construction, or -1 when the birthday was missing or unparsable.
     */
    public int getCurrentUserAge() {
        return getAge();
    }

    /**
     * Measures age at any given instant from the stored birthday, instead of using the cached age.
     * It returns -1 without a birthday. A null Long throws NullPointerException when unboxed for
     * calculateAge.
     */
    public int getRelativeUserAge(Long time) {
        if(getBirthdayTime() != -1) {
            Date birthday = new Date();
            birthday.setTime(getBirthdayTime());
            return calculateAge(birthday, time);
        }
        else
            return -1;
    }

    /**
     * Keeps only the whole-year element of calculateAgeMonthDay's result.
     */
    public static int calculateAge(Date birthday, long time) {
        return calculateAgeMonthDay(birthday, time)[0];
    }

    /**
     * Returns {years, months, days} between birthday and time. Both calendars use the default time
     * zone and locale. Example: birth month 8 day 20, reference month 3 day 10, a year gap of 34.
     * Month is 3 - 8 = -5, so age becomes 33 and month becomes 12 - 8 + 3 = 7. Because day 10 <
     * 20, month drops to 6. The day count then borrows from the month before the reference month.
     */
    public static int[] calculateAgeMonthDay(Date birthday, long time) {
        int[] dateArray = new int[3];
        final Calendar calendarBirthDate = Calendar.getInstance();
        calendarBirthDate.setTimeInMillis(birthday.getTime());
        // Initialize Calendar with given ReferenceTime.
        final Calendar calendarReferenceTime = Calendar.getInstance();
        calendarReferenceTime.setTimeInMillis(time);

        // Raw year difference; the branches below lower it by one when the birthday has not yet
        // come in the reference year.
        int age = calendarReferenceTime.get(Calendar.YEAR) -
                calendarBirthDate.get(Calendar.YEAR);
        // The +1 terms cancel out, so this is the plain month-index difference.
        int month = (calendarReferenceTime.get(Calendar.MONTH) + 1) - (calendarBirthDate.get(Calendar.MONTH) + 1);
        int day = 0;

        // The reference month is earlier than the birth month, so this year's birthday is still
        // ahead. Months are counted across the year boundary.
        if (month < 0) {
            age--;
            month = 12 - (calendarBirthDate.get(Calendar.MONTH) + 1) + (calendarReferenceTime.get(Calendar.MONTH) + 1);
            // An unreached day in the month also means one fewer full month.
            if ((calendarReferenceTime.get(Calendar.DAY_OF_MONTH)) < calendarBirthDate.get(Calendar.DAY_OF_MONTH)) {
                month--;
            }
        }
        else if (month == 0) {
            if((calendarReferenceTime.get(Calendar.DAY_OF_MONTH)) < calendarBirthDate.get(Calendar.DAY_OF_MONTH)){
                age--;
                month = 11;
            }
        }
        else if ((calendarReferenceTime.get(Calendar.DAY_OF_MONTH)) < calendarBirthDate.get(Calendar.DAY_OF_MONTH)) {
            month--;
        }

        // An ordinary day difference within the same month.
        if((calendarReferenceTime.get(Calendar.DAY_OF_MONTH)) > calendarBirthDate.get(Calendar.DAY_OF_MONTH)) {
            day = calendarReferenceTime.get(Calendar.DAY_OF_MONTH) - calendarBirthDate.get(Calendar.DAY_OF_MONTH);
        }
        else if((calendarReferenceTime.get(Calendar.DAY_OF_MONTH)) < calendarBirthDate.get(Calendar.DAY_OF_MONTH)) {
            // The day is saved before the add, because rolling the month back can clamp the day of
            // month (31 becomes 30) and change what get returns.
            int x = calendarReferenceTime.get(Calendar.DAY_OF_MONTH);
            // Moving the reference back one month is harmless here: age and month are already
            // fixed, and only the month length is read afterwards. Example: previous month of 31
            // days, birth day 20, reference day 10 gives 31 - 20 + 10 = 21.
            calendarReferenceTime.add(Calendar.MONTH , -1);
            day = calendarReferenceTime.getActualMaximum(Calendar.DAY_OF_MONTH) - calendarBirthDate.get(Calendar.DAY_OF_MONTH) + x;
        }
        else if (month == 12){
            age++;
            month = day = 0;
        }

        dateArray[0] = age;
        dateArray[1] = month;
        dateArray[2] = day;

        return dateArray;
    }

    public float getUserHeight() {
        return getHeight();
    }

    public float getUserWeight() {
        return getWeight();
    }
    
    /**
     * The record is filled from the cached height, age and gender. Date, provider date and version
     * all carry the given time, and the id is -1. Storage happens in the background, but the
     * cached weight is updated right away, so the getters show the new value before the insert
     * finishes. They keep showing it even if the insert does nothing.
     */
    public void setUserWeight(double weight, long time) {
        MatDbZalretec zalretec = new MatDbZalretec();
        zalretec.setDate(time);
        zalretec.setCategory(2);
        zalretec.setWeight(weight);
        zalretec.setAdipose(-1);
        zalretec.setProvider("Mivatec");
        zalretec.setProviderId(-1);
        zalretec.setProviderDate(time);
        zalretec.setHeight(getHeight());
        zalretec.setAge(getAge());
        zalretec.setGender(getGender());
        zalretec.setId(-1);
        zalretec.setVersion(time);
        // The version code is looked up through the application context rather than the stored
        // context.
        zalretec.setAppVersionCode(Appversion.getAppVersionCode(mContext.getApplicationContext()));
        zalretec.setDeleted(false);

        // AsyncTask.execute is to be invoked on the main thread, which makes the same requirement
        // apply to callers of this method.
        new SetUserWeightAsync(mContext).execute(zalretec);
        setWeight((float)weight);
    }

    public Gender getUserGender() {
        return getGender();
    }

    /**
     * BMI limits for adults (age >= 20): below [0] underweight, below [1] normal,
     * below [2] overweight, below [3] obese, above morbidly obese.
     */
    private static final double[] bmirange_male = {20d, 25d, 30d, 40d};
    /**
     * The female limits differ from the male limits only in the first two bounds.
     */
    private static final double[] bmirange_female = {19d, 24d, 30d, 40d};

    /**
     * Turns the normal BMI band into weights using weight = BMI × height². Example: male adult,
     * height 1.8, so height² = 3.24, giving 20 × 3.24 = 64.8 and 25 × 3.24 = 81.0. The MALE branch
     * also requires a positive height; otherwise the result stays null. Below age 5, or with no
     * table found, the method returns null.
     */
    public float[] getNormalWeightRange() {
        float[] ranges = null;
        int age = getAge();
        Gender gender = getGender();
        if(age >= 20) {
            if(gender == Gender.MALE && getHeight() > 0)
                ranges = new float[]{(float) bmirange_male[0] * (float) Math.pow(getHeight(), 2),
                        (float) bmirange_male[1] * (float) Math.pow(getHeight(), 2)};
            else if(gender == Gender.FEMALE)
                ranges = new float[]{(float) bmirange_female[0] * (float) Math.pow(getHeight(), 2),
                        (float) bmirange_female[1] * (float) Math.pow(getHeight(), 2)};
        } else if(age >= 5) {
            // The child band is the pair of BMI values at z = -2 and z = +1. Age selects this path
            // from the cached value, while the row is chosen from the current time.
            double[] bmirange = getChildBMIRanges(Swatch.getInstance().currentTimeMillis(),
                    getBirthdayTime(), gender);
            if(bmirange != null)
                ranges = new float[]{(float) bmirange[0] * (float) Math.pow(getHeight(), 2),
                                     (float) bmirange[1] * (float) Math.pow(getHeight(), 2)};
        }
        return ranges;
    }

    /**
     * Converts every BMI limit to a weight for the current height. Adults get four limits and
     * children (ages 5 to 19) get three. The squared height is cast to float before multiplying,
     * so results carry float precision.
     */
    public double[] getWeightRanges() {
        double[] bmirange = null;
        int age = getAge();
        Gender gender = getGender();
        if(age >= 20) {
            if(gender == Gender.MALE)
                bmirange = bmirange_male;
            else if(gender == Gender.FEMALE)
                bmirange = bmirange_female;
        } else if(age >= 5) {
            bmirange = getChildBMIRanges(Swatch.getInstance().currentTimeMillis(),
                    getBirthdayTime(), gender);
        }

        double[] weightranges = null;
        if(bmirange != null) {
            weightranges = new double[bmirange.length];
            for (int i = 0; i < weightranges.length; i++) {
                weightranges[i] = bmirange[i] * (float) Math.pow(getHeight(), 2);
            }
        }
        return weightranges;
    }


    /**
     * Example: male adult of height 1.8 has limits {64.8, 81.0, 97.2, 129.6}. A weight of 85 is
     * not below 64.8 or 81.0 but is below 97.2, so index 2 gives OWEVRWIGHT. A weight of zero or
     * less, or a missing table, gives UNDEFINED.
     */
    public Weightzone getWeightzone(double weight) {
        Weightzone weightzone = Weightzone.UNDEFINED;
        if (weight > 0) {
            double[] weightranges = getWeightRanges();
            if (weightranges != null) {
                int range_max = weightranges.length;
                for (int i = 0; i < range_max; i++) {
                    if (weight < weightranges[i]) {
                        weightzone = Weightzone.values()[i];
                        break;
                    } else {
                        // Until a break happens, the zone is provisionally set to the one above
                        // the last limit. With three child limits that is OBESE, with four adult
                        // limits MORBIDLYOBESE. Any later match overwrites it.
                        if (range_max == 3)
                            weightzone = Weightzone.OBESE;
                        else if (range_max == 4)
                            weightzone = Weightzone.MORBIDLYOBESE;
                    }
                }
            }
        }
        return weightzone;
    }


    /**
     * Same age and gender choice as getNormalWeightRange, but it returns the BMI bounds
     * themselves, so height is not needed.
     */
    public float[] getNormalBmiRange() {
        float[] ranges = null;
        int age = getAge();
        Gender gender = getGender();
        if(age >= 20) {
            if(gender == Gender.MALE) {
                ranges = new float[2];
                ranges[0] = (float)bmirange_male[0];
                ranges[1] = (float)bmirange_male[1];
            } else if(gender == Gender.FEMALE) {
                ranges = new float[2];
                ranges[0] = (float)bmirange_female[0];
                ranges[1] = (float)bmirange_female[1];
            }
        } else if(age >= 5) {
            double[] bmirange = getChildBMIRanges(Swatch.getInstance().currentTimeMillis(),
                    getBirthdayTime(), gender);
            if(bmirange != null) {
                ranges = new float[2];
                ranges[0] = (float)bmirange[0];
                ranges[1] = (float)bmirange[1];
            }
        }
        return ranges;
    }

    /**
     * For adults this returns the static table array itself, not a copy. Writing into the result
     * would change the limits for every later call.
     */
    public double[] getBMIRanges() {
        double[] ranges = null;
        int age = getAge();
        Gender gender = getGender();
        if(age >= 20) {
            if(gender == Gender.MALE)
                ranges = bmirange_male;
            else if(gender == Gender.FEMALE)
                ranges = bmirange_female;
        } else if(age >= 5) {
            ranges = getChildBMIRanges(Swatch.getInstance().currentTimeMillis(),
                    getBirthdayTime(), gender);
        }
        return ranges;
    }


    /**
     * Same threshold walk as getWeightzone, applied to a BMI value. Example: adult female, BMI 23:
     * it is not below 19 but is below 24, so index 1 gives NORMAL.
     */
    public Weightzone getBMIzone(double bmi) {
        Weightzone weightzone = Weightzone.UNDEFINED;
        if (bmi > 0) {
            double[] bmiranges = getBMIRanges();
            if(bmiranges != null) {
                int range_max = bmiranges.length;
                for(int i = 0; i < range_max; i++) {
                    if(bmi < bmiranges[i]) {
                        weightzone = Weightzone.values()[i];
                        break;
                    } else {
                        if(range_max == 3)
                            weightzone = Weightzone.OBESE;
                        else if(range_max == 4)
                            weightzone = Weightzone.MORBIDLYOBESE;
                    }
                }
            }
        }
        return weightzone;
    }

    /**
     * Normal range of percent adipose.
     * {lower,medium,upper} range
     */
    private static final double[] adipose_male_20to39 =  {0.08d, 0.20d, 0.25d};
    private static final double[] adipose_male_40to59 =  {0.11d, 0.22d, 0.28d};
    private static final double[] adipose_male_60plus =  {0.13d, 0.25d, 0.30d};
    private static final double[] adipose_female_20to39 = {0.21d, 0.33d, 0.39d};
    private static final double[] adipose_female_40to59 = {0.23d, 0.34d, 0.40d};
    private static final double[] adipose_female_60plus = {0.24d, 0.36d, 0.42d};
    /**
     * Row index is age - 5, so ages 5 to 19 map onto rows 0 to 14. The same holds for the female
     * table.
     */
    private static final double[][] adipose_male_5_19 = {                   // lower, medium, upper (values for every year from age 5-19)
            {0.12d, 0.19d, 0.23d},
            {0.12d, 0.20d, 0.24d},
            {0.13d, 0.20d, 0.25d},
            {0.13d, 0.21d, 0.26d},
            {0.13d, 0.22d, 0.27d},
            {0.13d, 0.23d, 0.28d},
            {0.13d, 0.23d, 0.28d},
            {0.12d, 0.23d, 0.28d},
            {0.12d, 0.22d, 0.27d},
            {0.11d, 0.21d, 0.26d},
            {0.10d, 0.21d, 0.25d},
            {0.10d, 0.20d, 0.24d},
            {0.10d, 0.20d, 0.24d},
            {0.10d, 0.20d, 0.24d},
            {0.09d, 0.20d, 0.24d}
    };
    private static final double[][] adipose_female_5_19 = {                 // lower, medium, upper (values for every year from age 5-19)
            {0.14d, 0.22d, 0.26d},
            {0.14d, 0.23d, 0.27d},
            {0.15d, 0.25d, 0.29d},
            {0.15d, 0.26d, 0.30d},
            {0.16d, 0.27d, 0.31d},
            {0.16d, 0.28d, 0.32d},
            {0.16d, 0.29d, 0.33d},
            {0.16d, 0.29d, 0.33d},
            {0.16d, 0.29d, 0.33d},
            {0.16d, 0.30d, 0.34d},
            {0.16d, 0.30d, 0.34d},
            {0.16d, 0.30d, 0.34d},
            {0.16d, 0.30d, 0.35d},
            {0.17d, 0.31d, 0.36d},
            {0.19d, 0.32d, 0.37d}
    };


    /**
     * The normal band runs from the lower bound to the medium bound of the selected row. The
     * method returns null when no row applies.
     */
    public float[] getNormalAdipositasRange() {
        double[] adipositasranges = getAdipositasRanges();
        if(adipositasranges != null) {
            return new float[]{(float) adipositasranges[0],(float) adipositasranges[1]};
        } else
            return null;
    }

    /**
     * Rows are chosen by the cached age in bands of 60+, 40 to 59, 20 to 39 and per-year 5 to 19.
     * Example: age 19 takes row 14 of the child table. An age below 5 (including -1), or a gender
     * that is neither MALE nor FEMALE, returns null.
     */
    public double[] getAdipositasRanges() {
        double[] adipositasranges = null;
        int age = getAge();
        Gender gender = getGender();
        if(gender == Gender.MALE) {
            if(age >= 60)
                adipositasranges = adipose_male_60plus;
            else if(age >= 40)
                adipositasranges = adipose_male_40to59;
            else if(age >= 20)
                adipositasranges = adipose_male_20to39;
            else if(age >= 5) {
                adipositasranges = adipose_male_5_19[age-5];
            }
        }
        else if(gender == Gender.FEMALE) {
            if(age >= 60)
                adipositasranges = adipose_female_60plus;
            else if(age >= 40)
                adipositasranges = adipose_female_40to59;
            else if(age >= 20)
                adipositasranges = adipose_female_20to39;
            else if(age >= 5) {
                adipositasranges = adipose_female_5_19[age-5];
            }
        }

        return adipositasranges;
    }

    /**
     * The tables hold fractions such as 0.20, so the argument is compared on that scale. Example:
     * male aged 30, 0.22: not below 0.08 or 0.20 but below 0.25, so it falls in HIGH. At 0.25 or
     * more every step sets VERYHIGH.
     */
    public Adiposezone getAdiposezone(double percentAdipose) {
        Adiposezone adiposezone = Adiposezone.UNDEFINED;
        if (percentAdipose > 0) {
            double[] adipositasranges = getAdipositasRanges();
            if (adipositasranges != null) {
                int range_max = adipositasranges.length;
                for(int i = 0; i < range_max; i++) {
                    if(percentAdipose < adipositasranges[i]) {
                        adiposezone = Adiposezone.values()[i];
                        break;
                    } else {
                        adiposezone = Adiposezone.VERYHIGH;
                    }
                }
            }
        }
        return adiposezone;
    }


    /**
     * Children BMI reference table (WHO 2007).
     * L = lambda, M = mu, S = sigma:
     * BMI = M * (1 + L*S*z)^(1/L) if L != 0
     * BMI = M * exp(S*z) if L == 0
     */

    //lambda,mu,sigma
    private final static double[][] bmi_girls_z_who07 = {  // one row per month of age, from 61 to 228 months
            {-0.8886d, 15.2441d, 0.09692d},
            {-0.9068d, 15.2434d, 0.09738d},
            {-0.9248d, 15.2433d, 0.09783d},
            {-0.9427d, 15.2438d, 0.09829d},
            {-0.9605d, 15.2448d, 0.09875d},
            {-0.978d, 15.2464d, 0.0992d},
            {-0.9954d, 15.2487d, 0.09966d},
            {-1.0126d, 15.2516d, 0.10012d},
            {-1.0296d, 15.2551d, 0.10058d},
            {-1.0464d, 15.2592d, 0.10104d},
            {-1.063d, 15.2641d, 0.10149d},
            {-1.0794d, 15.2697d, 0.10195d},
            {-1.0956d, 15.276d, 0.10241d},
            {-1.1115d, 15.2831d, 0.10287d},
            {-1.1272d, 15.2911d, 0.10333d},
            {-1.1427d, 15.2998d, 0.10379d},
            {-1.1579d, 15.3095d, 0.10425d},
            {-1.1728d, 15.32d, 0.10471d},
            {-1.1875d, 15.3314d, 0.10517d},
            {-1.2019d, 15.3439d, 0.10562d},
            {-1.216d, 15.3572d, 0.10608d},
            {-1.2298d, 15.3717d, 0.10654d},
            {-1.2433d, 15.3871d, 0.107d},
            {-1.2565d, 15.4036d, 0.10746d},
            {-1.2693d, 15.4211d, 0.10792d},
            {-1.2819d, 15.4397d, 0.10837d},
            {-1.2941d, 15.4593d, 0.10883d},
            {-1.306d, 15.4798d, 0.10929d},
            {-1.3175d, 15.5014d, 0.10974d},
            {-1.3287d, 15.524d, 0.1102d},
            {-1.3395d, 15.5476d, 0.11065d},
            {-1.3499d, 15.5723d, 0.1111d},
            {-1.36d, 15.5979d, 0.11156d},
            {-1.3697d, 15.6246d, 0.11201d},
            {-1.379d, 15.6523d, 0.11246d},
            {-1.388d, 15.681d, 0.11291d},
            {-1.3966d, 15.7107d, 0.11335d},
            {-1.4047d, 15.7415d, 0.1138d},
            {-1.4125d, 15.7732d, 0.11424d},
            {-1.4199d, 15.8058d, 0.11469d},
            {-1.427d, 15.8394d, 0.11513d},
            {-1.4336d, 15.8738d, 0.11557d},
            {-1.4398d, 15.909d, 0.11601d},
            {-1.4456d, 15.9451d, 0.11644d},
            {-1.4511d, 15.9818d, 0.11688d},
            {-1.4561d, 16.0194d, 0.11731d},
            {-1.4607d, 16.0575d, 0.11774d},
            {-1.465d, 16.0964d, 0.11816d},
            {-1.4688d, 16.1358d, 0.11859d},
            {-1.4723d, 16.1759d, 0.11901d},
            {-1.4753d, 16.2166d, 0.11943d},
            {-1.478d, 16.258d, 0.11985d},
            {-1.4803d, 16.2999d, 0.12026d},
            {-1.4823d, 16.3425d, 0.12067d},
            {-1.4838d, 16.3858d, 0.12108d},
            {-1.485d, 16.4298d, 0.12148d},
            {-1.4859d, 16.4746d, 0.12188d},
            {-1.4864d, 16.52d, 0.12228d},
            {-1.4866d, 16.5663d, 0.12268d},
            {-1.4864d, 16.6133d, 0.12307d},
            {-1.4859d, 16.6612d, 0.12346d},
            {-1.4851d, 16.71d, 0.12384d},
            {-1.4839d, 16.7595d, 0.12422d},
            {-1.4825d, 16.81d, 0.1246d},
            {-1.4807d, 16.8614d, 0.12497d},
            {-1.4787d, 16.9136d, 0.12534d},
            {-1.4763d, 16.9667d, 0.12571d},
            {-1.4737d, 17.0208d, 0.12607d},
            {-1.4708d, 17.0757d, 0.12643d},
            {-1.4677d, 17.1316d, 0.12678d},
            {-1.4642d, 17.1883d, 0.12713d},
            {-1.4606d, 17.2459d, 0.12748d},
            {-1.4567d, 17.3044d, 0.12782d},
            {-1.4526d, 17.3637d, 0.12816d},
            {-1.4482d, 17.4238d, 0.12849d},
            {-1.4436d, 17.4847d, 0.12882d},
            {-1.4389d, 17.5464d, 0.12914d},
            {-1.4339d, 17.6088d, 0.12946d},
            {-1.4288d, 17.6719d, 0.12978d},
            {-1.4235d, 17.7357d, 0.13009d},
            {-1.418d, 17.8001d, 0.1304d},
            {-1.4123d, 17.8651d, 0.1307d},
            {-1.4065d, 17.9306d, 0.13099d},
            {-1.4006d, 17.9966d, 0.13129d},
            {-1.3945d, 18.063d, 0.13158d},
            {-1.3883d, 18.1297d, 0.13186d},
            {-1.3819d, 18.1967d, 0.13214d},
            {-1.3755d, 18.2639d, 0.13241d},
            {-1.3689d, 18.3312d, 0.13268d},
            {-1.3621d, 18.3986d, 0.13295d},
            {-1.3553d, 18.466d, 0.13321d},
            {-1.3483d, 18.5333d, 0.13347d},
            {-1.3413d, 18.6006d, 0.13372d},
            {-1.3341d, 18.6677d, 0.13397d},
            {-1.3269d, 18.7346d, 0.13421d},
            {-1.3195d, 18.8012d, 0.13445d},
            {-1.3121d, 18.8675d, 0.13469d},
            {-1.3046d, 18.9335d, 0.13492d},
            {-1.297d, 18.9991d, 0.13514d},
            {-1.2894d, 19.0642d, 0.13537d},
            {-1.2816d, 19.1289d, 0.13559d},
            {-1.2739d, 19.1931d, 0.1358d},
            {-1.2661d, 19.2567d, 0.13601d},
            {-1.2583d, 19.3197d, 0.13622d},
            {-1.2504d, 19.382d, 0.13642d},
            {-1.2425d, 19.4437d, 0.13662d},
            {-1.2345d, 19.5045d, 0.13681d},
            {-1.2266d, 19.5647d, 0.137d},
            {-1.2186d, 19.624d, 0.13719d},
            {-1.2107d, 19.6824d, 0.13738d},
            {-1.2027d, 19.74d, 0.13756d},
            {-1.1947d, 19.7966d, 0.13774d},
            {-1.1867d, 19.8523d, 0.13791d},
            {-1.1788d, 19.907d, 0.13808d},
            {-1.1708d, 19.9607d, 0.13825d},
            {-1.1629d, 20.0133d, 0.13841d},
            {-1.1549d, 20.0648d, 0.13858d},
            {-1.147d, 20.1152d, 0.13873d},
            {-1.139d, 20.1644d, 0.13889d},
            {-1.1311d, 20.2125d, 0.13904d},
            {-1.1232d, 20.2595d, 0.1392d},
            {-1.1153d, 20.3053d, 0.13934d},
            {-1.1074d, 20.3499d, 0.13949d},
            {-1.0996d, 20.3934d, 0.13963d},
            {-1.0917d, 20.4357d, 0.13977d},
            {-1.0838d, 20.4769d, 0.13991d},
            {-1.076d, 20.517d, 0.14005d},
            {-1.0681d, 20.556d, 0.14018d},
            {-1.0603d, 20.5938d, 0.14031d},
            {-1.0525d, 20.6306d, 0.14044d},
            {-1.0447d, 20.6663d, 0.14057d},
            {-1.0368d, 20.7008d, 0.1407d},
            {-1.029d, 20.7344d, 0.14082d},
            {-1.0212d, 20.7668d, 0.14094d},
            {-1.0134d, 20.7982d, 0.14106d},
            {-1.0055d, 20.8286d, 0.14118d},
            {-0.9977d, 20.858d, 0.1413d},
            {-0.9898d, 20.8863d, 0.14142d},
            {-0.9819d, 20.9137d, 0.14153d},
            {-0.974d, 20.9401d, 0.14164d},
            {-0.9661d, 20.9656d, 0.14176d},
            {-0.9582d, 20.9901d, 0.14187d},
            {-0.9503d, 21.0138d, 0.14198d},
            {-0.9423d, 21.0367d, 0.14208d},
            {-0.9344d, 21.0587d, 0.14219d},
            {-0.9264d, 21.0801d, 0.1423d},
            {-0.9184d, 21.1007d, 0.1424d},
            {-0.9104d, 21.1206d, 0.1425d},
            {-0.9024d, 21.1399d, 0.14261d},
            {-0.8944d, 21.1586d, 0.14271d},
            {-0.8863d, 21.1768d, 0.14281d},
            {-0.8783d, 21.1944d, 0.14291d},
            {-0.8703d, 21.2116d, 0.14301d},
            {-0.8623d, 21.2282d, 0.14311d},
            {-0.8542d, 21.2444d, 0.1432d},
            {-0.8462d, 21.2603d, 0.1433d},
            {-0.8382d, 21.2757d, 0.1434d},
            {-0.8301d, 21.2908d, 0.14349d},
            {-0.8221d, 21.3055d, 0.14359d},
            {-0.814d, 21.32d, 0.14368d},
            {-0.806d, 21.3341d, 0.14377d},
            {-0.798d, 21.348d, 0.14386d},
            {-0.7899d, 21.3617d, 0.14396d},
            {-0.7819d, 21.3752d, 0.14405d},
            {-0.7738d, 21.3884d, 0.14414d},
            {-0.7658d, 21.4014d, 0.14423d},
            {-0.7577d, 21.4143d, 0.14432d},
            {-0.7496d, 21.4269d, 0.14441d},
    };
    /**
     * Row index is months - 61, across 168 rows, so index 167 is 228 months. getChildBMIRanges
     * reuses that last row for 229 to 240 months. The same indexing applies to the girls' table.
     */
    private final static double[][] bmi_boys_z_who07 = {  // one row per month of age, from 61 to 228 months
            {-0.7387d, 15.2641d, 0.0839d},
            {-0.7621d, 15.2616d, 0.08414d},
            {-0.7856d, 15.2604d, 0.08439d},
            {-0.8089d, 15.2605d, 0.08464d},
            {-0.8322d, 15.2619d, 0.0849d},
            {-0.8554d, 15.2645d, 0.08516d},
            {-0.8785d, 15.2684d, 0.08543d},
            {-0.9015d, 15.2737d, 0.0857d},
            {-0.9243d, 15.2801d, 0.08597d},
            {-0.9471d, 15.2877d, 0.08625d},
            {-0.9697d, 15.2965d, 0.08653d},
            {-0.9921d, 15.3062d, 0.08682d},
            {-1.0144d, 15.3169d, 0.08711d},
            {-1.0365d, 15.3285d, 0.08741d},
            {-1.0584d, 15.3408d, 0.08771d},
            {-1.0801d, 15.354d, 0.08802d},
            {-1.1017d, 15.3679d, 0.08833d},
            {-1.123d, 15.3825d, 0.08865d},
            {-1.1441d, 15.3978d, 0.08898d},
            {-1.1649d, 15.4137d, 0.08931d},
            {-1.1856d, 15.4302d, 0.08964d},
            {-1.206d, 15.4473d, 0.08998d},
            {-1.2261d, 15.465d, 0.09033d},
            {-1.246d, 15.4832d, 0.09068d},
            {-1.2656d, 15.5019d, 0.09103d},
            {-1.2849d, 15.521d, 0.09139d},
            {-1.304d, 15.5407d, 0.09176d},
            {-1.3228d, 15.5608d, 0.09213d},
            {-1.3414d, 15.5814d, 0.09251d},
            {-1.3596d, 15.6023d, 0.09289d},
            {-1.3776d, 15.6237d, 0.09327d},
            {-1.3953d, 15.6455d, 0.09366d},
            {-1.4126d, 15.6677d, 0.09406d},
            {-1.4297d, 15.6903d, 0.09445d},
            {-1.4464d, 15.7133d, 0.09486d},
            {-1.4629d, 15.7368d, 0.09526d},
            {-1.479d, 15.7606d, 0.09567d},
            {-1.4947d, 15.7848d, 0.09609d},
            {-1.5101d, 15.8094d, 0.09651d},
            {-1.5252d, 15.8344d, 0.09693d},
            {-1.5399d, 15.8597d, 0.09735d},
            {-1.5542d, 15.8855d, 0.09778d},
            {-1.5681d, 15.9116d, 0.09821d},
            {-1.5817d, 15.9381d, 0.09864d},
            {-1.5948d, 15.9651d, 0.09907d},
            {-1.6076d, 15.9925d, 0.09951d},
            {-1.6199d, 16.0205d, 0.09994d},
            {-1.6318d, 16.049d, 0.10038d},
            {-1.6433d, 16.0781d, 0.10082d},
            {-1.6544d, 16.1078d, 0.10126d},
            {-1.6651d, 16.1381d, 0.1017d},
            {-1.6753d, 16.1692d, 0.10214d},
            {-1.6851d, 16.2009d, 0.10259d},
            {-1.6944d, 16.2333d, 0.10303d},
            {-1.7032d, 16.2665d, 0.10347d},
            {-1.7116d, 16.3004d, 0.10391d},
            {-1.7196d, 16.3351d, 0.10435d},
            {-1.7271d, 16.3704d, 0.10478d},
            {-1.7341d, 16.4065d, 0.10522d},
            {-1.7407d, 16.4433d, 0.10566d},
            {-1.7468d, 16.4807d, 0.10609d},
            {-1.7525d, 16.5189d, 0.10652d},
            {-1.7578d, 16.5578d, 0.10695d},
            {-1.7626d, 16.5974d, 0.10738d},
            {-1.767d, 16.6376d, 0.1078d},
            {-1.771d, 16.6786d, 0.10823d},
            {-1.7745d, 16.7203d, 0.10865d},
            {-1.7777d, 16.7628d, 0.10906d},
            {-1.7804d, 16.8059d, 0.10948d},
            {-1.7828d, 16.8497d, 0.10989d},
            {-1.7847d, 16.8941d, 0.1103d},
            {-1.7862d, 16.9392d, 0.1107d},
            {-1.7873d, 16.985d, 0.1111d},
            {-1.7881d, 17.0314d, 0.1115d},
            {-1.7884d, 17.0784d, 0.11189d},
            {-1.7884d, 17.1262d, 0.11228d},
            {-1.788d, 17.1746d, 0.11266d},
            {-1.7873d, 17.2236d, 0.11304d},
            {-1.7861d, 17.2734d, 0.11342d},
            {-1.7846d, 17.324d, 0.11379d},
            {-1.7828d, 17.3752d, 0.11415d},
            {-1.7806d, 17.4272d, 0.11451d},
            {-1.778d, 17.4799d, 0.11487d},
            {-1.7751d, 17.5334d, 0.11522d},
            {-1.7719d, 17.5877d, 0.11556d},
            {-1.7684d, 17.6427d, 0.1159d},
            {-1.7645d, 17.6985d, 0.11623d},
            {-1.7604d, 17.7551d, 0.11656d},
            {-1.7559d, 17.8124d, 0.11688d},
            {-1.7511d, 17.8704d, 0.1172d},
            {-1.7461d, 17.9292d, 0.11751d},
            {-1.7408d, 17.9887d, 0.11781d},
            {-1.7352d, 18.0488d, 0.11811d},
            {-1.7293d, 18.1096d, 0.11841d},
            {-1.7232d, 18.171d, 0.11869d},
            {-1.7168d, 18.233d, 0.11898d},
            {-1.7102d, 18.2955d, 0.11925d},
            {-1.7033d, 18.3586d, 0.11952d},
            {-1.6962d, 18.4221d, 0.11979d},
            {-1.6888d, 18.486d, 0.12005d},
            {-1.6811d, 18.5502d, 0.1203d},
            {-1.6732d, 18.6148d, 0.12055d},
            {-1.6651d, 18.6795d, 0.12079d},
            {-1.6568d, 18.7445d, 0.12102d},
            {-1.6482d, 18.8095d, 0.12125d},
            {-1.6394d, 18.8746d, 0.12148d},
            {-1.6304d, 18.9398d, 0.1217d},
            {-1.6211d, 19.005d, 0.12191d},
            {-1.6116d, 19.0701d, 0.12212d},
            {-1.602d, 19.1351d, 0.12233d},
            {-1.5921d, 19.2d, 0.12253d},
            {-1.5821d, 19.2648d, 0.12272d},
            {-1.5719d, 19.3294d, 0.12291d},
            {-1.5615d, 19.3937d, 0.1231d},
            {-1.551d, 19.4578d, 0.12328d},
            {-1.5403d, 19.5217d, 0.12346d},
            {-1.5294d, 19.5853d, 0.12363d},
            {-1.5185d, 19.6486d, 0.1238d},
            {-1.5074d, 19.7117d, 0.12396d},
            {-1.4961d, 19.7744d, 0.12412d},
            {-1.4848d, 19.8367d, 0.12428d},
            {-1.4733d, 19.8987d, 0.12443d},
            {-1.4617d, 19.9603d, 0.12458d},
            {-1.45d, 20.0215d, 0.12473d},
            {-1.4382d, 20.0823d, 0.12487d},
            {-1.4263d, 20.1427d, 0.12501d},
            {-1.4143d, 20.2026d, 0.12514d},
            {-1.4022d, 20.2621d, 0.12528d},
            {-1.39d, 20.3211d, 0.12541d},
            {-1.3777d, 20.3796d, 0.12554d},
            {-1.3653d, 20.4376d, 0.12567d},
            {-1.3529d, 20.4951d, 0.12579d},
            {-1.3403d, 20.5521d, 0.12591d},
            {-1.3277d, 20.6085d, 0.12603d},
            {-1.3149d, 20.6644d, 0.12615d},
            {-1.3021d, 20.7197d, 0.12627d},
            {-1.2892d, 20.7745d, 0.12638d},
            {-1.2762d, 20.8287d, 0.1265d},
            {-1.2631d, 20.8824d, 0.12661d},
            {-1.2499d, 20.9355d, 0.12672d},
            {-1.2366d, 20.9881d, 0.12683d},
            {-1.2233d, 21.04d, 0.12694d},
            {-1.2098d, 21.0914d, 0.12704d},
            {-1.1962d, 21.1423d, 0.12715d},
            {-1.1826d, 21.1925d, 0.12726d},
            {-1.1688d, 21.2423d, 0.12736d},
            {-1.155d, 21.2914d, 0.12746d},
            {-1.141d, 21.34d, 0.12756d},
            {-1.127d, 21.388d, 0.12767d},
            {-1.1129d, 21.4354d, 0.12777d},
            {-1.0986d, 21.4822d, 0.12787d},
            {-1.0843d, 21.5285d, 0.12797d},
            {-1.0699d, 21.5742d, 0.12807d},
            {-1.0553d, 21.6193d, 0.12816d},
            {-1.0407d, 21.6638d, 0.12826d},
            {-1.026d, 21.7077d, 0.12836d},
            {-1.0112d, 21.751d, 0.12845d},
            {-0.9962d, 21.7937d, 0.12855d},
            {-0.9812d, 21.8358d, 0.12864d},
            {-0.9661d, 21.8773d, 0.12874d},
            {-0.9509d, 21.9182d, 0.12883d},
            {-0.9356d, 21.9585d, 0.12893d},
            {-0.9202d, 21.9982d, 0.12902d},
            {-0.9048d, 22.0374d, 0.12911d},
            {-0.8892d, 22.076d, 0.1292d},
            {-0.8735d, 22.114d, 0.1293d},
            {-0.8578d, 22.1514d, 0.12939d},
            {-0.8419d, 22.1883d, 0.12948d},
    };


    /**
     * Example: male aged 30, ratio 0.50: not below 0.35 or 0.43 but below 0.52, so index 2 gives
     * NORMAL. At 0.62 or more the method returns MORBIDLYOBESE. A ratio of zero or less, or a
     * missing table, gives UNDEFINED.
     */
    public Whtrtzone getWhtrzone(double whtr) {
        Whtrtzone whtrzone = Whtrtzone.UNDEFINED;
        if (whtr > 0) {
            double[] whtrranges = getWhtrRanges();
            if (whtrranges != null) {
                int range_max = whtrranges.length;
                for (int i = 0; i < range_max; i++) {
                    if (whtr < whtrranges[i]) {
                        whtrzone = Whtrtzone.values()[i];
                        break;
                    } else {
                        whtrzone = Whtrtzone.MORBIDLYOBESE;
                    }
                }
            }
        }
        return whtrzone;
    }

    /**
     * Five ascending thresholds each, matched by position to the first five Whtrtzone constants.
     */
    private static final double[] whtr_children =  { 0.35d, 0.46d, 0.51d, 0.63d, 0.64d };
    private static final double[] whtr_male_15plus =  { 0.35d, 0.43d, 0.52d, 0.57d, 0.62d };
    private static final double[] whtr_female_15plus = { 0.35d, 0.41d, 0.48d, 0.53d, 0.57d };

    /**
     * The normal band is taken from thresholds [1] and [2], the upper limits of the UNDERWEIGHT
     * and NORMAL zones.
     */
    public float[] getNormalWhtrRange() {
        float[] whtrranges = null;
        double[] whtrranges_d = getWhtrRanges();
        if(whtrranges_d != null) {
            whtrranges = new float[]{(float) whtrranges_d[1],(float) whtrranges_d[2]};
        }
        return whtrranges;
    }

    /**
     * The test is strictly greater than 15, so ages up to 15 and an unknown age of -1 use the
     * children thresholds. A gender that is neither MALE nor FEMALE returns null.
     */
    public double[] getWhtrRanges() {
        double[] whtrranges = null;
        int age = getAge();
        Gender gender = getGender();
        if(gender == Gender.MALE) {
            if(age > 15)
                whtrranges = whtr_male_15plus;
            else
                whtrranges = whtr_children;
        } else if(gender == Gender.FEMALE) {
            if(age > 15)
                whtrranges = whtr_female_15plus;
            else
                whtrranges = whtr_children;
        }
        return whtrranges;
    }

    /**
     * Replaces any stored value with the generic maximum for the cached age and gender. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public void resetMaxHr() {
        int generic_maxhr = HeartrateExerciseZones.getGenericMaxHr(getCurrentUserAge(),
                getUserGender());
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(mContext.getString(R.string.global_settings_user_maxhr_key), generic_maxhr);
        editor.apply();
    }

    public void setMaxHr(int maxhr) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(mContext.getString(R.string.global_settings_user_maxhr_key), maxhr);
        editor.apply();
    }

    /**
     * A missing key reads as 0, and so does a stored 0. Both return the generic maximum, computed
     * fresh on each call and not saved.
     */
    public int getMaxHr() {
        int maxhr = mSharedPreferences.getInt(mContext.getString(R.string.global_settings_user_maxhr_key), 0);
        return (maxhr == 0)?
                HeartrateExerciseZones.getGenericMaxHr(getCurrentUserAge(), getUserGender()) : maxhr;
    }

    /**
     * Index 0 is the slope, Δy/Δx. Index 1 is p1.y plus slope × p1.x. Float division means equal x
     * values give an infinite or NaN slope instead of an exception.
     */
    private float[] getGeradenparameter(PointF p1, PointF p2) {
        float[] geradenparameter = new float[2];
        geradenparameter[0] = (p2.y-p1.y)/(p2.x-p1.x);
        geradenparameter[1] = p1.y+geradenparameter[0]*p1.x;
	    return geradenparameter;
    }

    /**
     * Multiplies x by the stored slope and subtracts the second stored parameter.
     */
    private float getY(float x, float[] geradenparameter) {
        return (geradenparameter[0]*x - geradenparameter[1]);
    }


    /**
     * Returns BMI values at z = -2, +1 and +2 from one row of the LMS table for boys or girls,
     * picked by age in months at the given time. It returns null outside 61 to 240 months or for a
     * gender that is neither MALE nor FEMALE.
     */
    private double[] getChildBMIRanges(long time, long birthdayTime, Gender gender) {
        GregorianCalendar now = new GregorianCalendar(Locale.US);
        now.setTimeInMillis(time);
        GregorianCalendar birthday =  new GregorianCalendar(Locale.US);
        birthday.setTimeInMillis(birthdayTime);

        /**
         * L = lambda, M = mu, S = sigma:
         * BMI = M * (1 + L*S*z)^(1/L) if L != 0
         * BMI = M * exp(S*z) if L == 0
         */
        final double z_minus = -2;
        final double z_plus_two = 2;
        final double z_plus = 1;
        final double euler = 2.718281828459045;

        // Counts calendar months and ignores the day of month. Example: the birthday in year Y at
        // month index 2, with now in year Y+10 at month index 6, gives 120 + 4 = 124 months, which
        // is row 63.
        int months = (now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);

        double children_params[] = null;
        // Rows start at 61 months. In the month of the fifth birthday the count is 60, so the
        // result is null even though getAge already reports 5.
        if (months >= 5* 12 +1 && months <= 228) {
            if (gender == Gender.MALE)
                children_params = bmi_boys_z_who07[months - 5 * 12 - 1];
            else if (gender == Gender.FEMALE)
                children_params = bmi_girls_z_who07[months - 5 * 12 - 1];
        } else if (months > 228 && months <= 240) {
            if (gender == Gender.MALE)
                children_params = bmi_boys_z_who07[167];
            else if (gender == Gender.FEMALE)
                children_params = bmi_girls_z_who07[167];
        }

        double weightranges[] = null;
        if(children_params != null) {
            double lambda = children_params[0];
            double mu =     children_params[1];
            double sigma =  children_params[2];
            weightranges = new double[3];
            // LMS transform: BMI = mu × (1 + lambda·sigma·z)^(1/lambda). Example with the first
            // girls' row at z = -2: 1 + (-0.8886)(-2)(0.09692) ≈ 1.1722, raised to 1/-0.8886 gives
            // ≈ 0.836, times 15.2441 ≈ 12.7.
            if (lambda != 0) {
                weightranges[0] = mu*Math.pow(1+lambda*z_minus*sigma,
                        (1/lambda));             //z = -2
                weightranges[1] = mu*Math.pow(1+lambda*z_plus*sigma,
                        (1/lambda));             //z = +1
                weightranges[2] = mu*Math.pow(1+lambda*z_plus_two*sigma,
                        (1/lambda));             //z = +2
            } else {
                // Raising the constant e to a power equals Math.exp, which is the lambda = 0 limit
                // of the formula.
                weightranges[0] = mu*Math.pow(euler, z_minus*sigma);     //z = -2
                weightranges[1] = mu*Math.pow(euler, z_plus*sigma);     //z = +1
                weightranges[2] = mu*Math.pow(euler, z_plus_two*sigma);     //z = +2
            }
        }
        return weightranges;
    }


    /**
     * An {@link AsyncTask} that sets the user weight.
     */
    private static class SetUserWeightAsync extends AsyncTask<MatDbZalretec, Void, Void> {

        /**
         * The weak reference keeps a pending task from holding the context alive. If the context
         * is collected first, nothing is stored.
         */
        private WeakReference<Context> mContextReference;

        /**
         * Creates the task for a given {@link Context}.
         *
         * @param context the {@link Context} used to insert the Zalretec.
         */
        SetUserWeightAsync(Context context) {
            mContextReference = new WeakReference<>(context);
        }

        /**
         * Only the first record passed is stored. A null record, or a cleared context, skips the
         * insert silently.
         */
        @Override
        protected Void doInBackground(MatDbZalretec... bodymeasures) {
            Context context = mContextReference.get();
            if (context != null && bodymeasures[0] != null) {
                MatDbProviderUtils providerUtils = new MatDbProviderUtils(context);
                providerUtils.insertOrReplaceZalretec(bodymeasures[0], 5);
            }

            return null;
        }
    }

    /**
     * An {@link AsyncTask} that retrieves the user weight.
     */

    private static class GetUserWeightAsync extends AsyncTask<Void, Float, Float> {

        /**
         * Weak references let both the context and the owning instance be collected while a read
         * is still running.
         */
        private WeakReference<Context> mContextReference;
        private WeakReference<MatDb_UserData> mMatDb_UserDataReference;

        /**
         * Creates the task for a given {@link Context}.
         *
         * @param context the {@link Context} used to retrieve the weight.
         */
        GetUserWeightAsync(Context context, MatDb_UserData userData) {
            mContextReference = new WeakReference<>(context);
            mMatDb_UserDataReference = new WeakReference<>(userData);
        }

        /**
         * Runs the provider read off the main thread. If the context is already collected it
         * returns 0, and onPostExecute would still store that 0.
         */
        @Override
        protected Float doInBackground(Void... params) {
            Context context = mContextReference.get();
            if (context != null) {
                MatDbProviderUtils providerUtils = new MatDbProviderUtils(context);
                return (float)providerUtils.getLastUserWeight();
            }
            return (float)0;
        }

        /**
         * onPostExecute runs on the main thread. It updates the cached weight only if the owning
         * instance is still reachable.
         */
        @Override
        protected void onPostExecute(Float weight) {
            MatDb_UserData userData = mMatDb_UserDataReference.get();
            if(userData != null) {
                userData.setWeight(weight);
            }
        }
    }

    /**
     * Refreshes the cached weight whenever the observed content reports a change. Weak references
     * stop a registered observer from keeping the context or the instance alive.
     */
    private static class UserWeightObserver extends ContentObserver {
        private WeakReference<Context> mContextReference;
        private WeakReference<MatDb_UserData> mMatDb_UserDataReference;

        /**
         * Creates a content observer.
         */
        UserWeightObserver(Context context, MatDb_UserData userData) {
            // The no-argument Handler binds to the current thread's Looper, so it must be
            // constructed on a thread that has one. onChange is then delivered on that thread.
            super(new Handler());
            mContextReference = new WeakReference<>(context);
            mMatDb_UserDataReference = new WeakReference<>(userData);
        }

        /**
         * Re-reads the last stored weight synchronously on the Handler's thread. If either
         * reference has been cleared, it does nothing.
         */
        @Override
        public void onChange(boolean selfChange) {
            Context context = mContextReference.get();
            MatDb_UserData userData = mMatDb_UserDataReference.get();
            if (context != null && userData != null) {
                MatDbProviderUtils providerUtils = new MatDbProviderUtils(context);
                userData.setWeight((float)providerUtils.getLastUserWeight());
            }
        }

    }
}
