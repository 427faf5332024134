/*
 * Caches the user's gender, size, age and latest body-weight value in memory, each behind its own
 * read-write lock so readers on any thread see a consistent value. Gender, size and age are read
 * from default SharedPreferences at construction and refreshed by onSharedPreferenceChanged, with
 * age derived from a yyyy-MM-dd birthday string. The weight value comes from the database instead:
 * InitialSizeTask loads it once, and SizeObserver reloads it on a background HandlerThread
 * whenever the provider URI changes. Maximum heart rate is read from preferences or derived from
 * age and gender, and getInstance hands out one shared instance.
 */
package app.workout.model;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;

import app.prefs2.TimeSource;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.global.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class UserSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Context context;
    public final SharedPreferences prefs;

    // Locks
    public final ReentrantReadWriteLock genderLock;
    public final ReentrantReadWriteLock sizeLock;
    public final ReentrantReadWriteLock birthdayLock;
    public final ReentrantReadWriteLock ageLock;
    public final ReentrantReadWriteLock metricLock;
    /**
     * -1 means no birthday is stored or it could not be parsed; otherwise it holds the whole years
     * from computeAge.
     */
    public int age;

    /**
     * 0 or 1 when the preference string is "0" or "1", and 2 for any other string.
     */
    public int gender;
    public final String genderKey;
    /**
     * Holds the preference value divided by 100; when the key is missing, the default -1 becomes
     * -0.01 rather than -1.
     */
    public float size;
    public final String sizeKey;
    public final String birthdayKey;
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * object.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile UserSettings instance;
    /**
     * Holds the latestWeight() result and stays -1 until InitialSizeTask or SizeObserver first
     * stores a value.
     */
    public float metric;

    public UserSettings(Context context) {
        new MutableLiveData<>();
        new MutableLiveData<>();
        new MutableLiveData<>();
        new MutableLiveData<>();
        new MutableLiveData<>();
        gender = 2;
        size = -1.0f;
        metric = -1.0f;
        age = -1;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        // SizeObserver callbacks run on this low-priority background looper, so the database read
        // in onChange stays off the main thread.
        HandlerThread handlerThread = new HandlerThread("DataObserverThread");
        handlerThread.start();
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        Handler handler = new Handler(handlerThread.getLooper());
        this.metricLock = new ReentrantReadWriteLock();
        this.sizeLock = new ReentrantReadWriteLock();
        this.genderLock = new ReentrantReadWriteLock();
        this.birthdayLock = new ReentrantReadWriteLock();
        this.ageLock = new ReentrantReadWriteLock();
        this.genderKey = context.getResources().getString(R.string.global_settings_user_gender_key);
        // A missing gender preference defaults to "0", so gender starts as 0 rather than the
        // field's initial 2.
        String initialGenderStr = this.prefs.getString(this.genderKey, "0");
        if ("0".equalsIgnoreCase(initialGenderStr)) {
            this.setGender(0);
        } else if ("1".equalsIgnoreCase(initialGenderStr)) {
            this.setGender(1);
        } else {
            this.setGender(2);
        }
        this.sizeKey = context.getResources().getString(R.string.global_settings_user_size_float_key);
        // Example: a stored 175.0 gives a size of 1.75.
        float initialSize = this.prefs.getFloat(this.sizeKey, -1.0f) / 100.0f;
        this.sizeLock.writeLock().lock();
        try {
            this.size = initialSize;
        } finally {
            this.sizeLock.writeLock().unlock();
        }
        this.birthdayKey = context.getResources().getString(R.string.global_settings_user_birthday_key);
        String initialBirthdayStr = this.prefs.getString(this.birthdayKey, "");
        if (initialBirthdayStr != null && !initialBirthdayStr.isEmpty()) {
            // The string is parsed with the default locale and time zone, so 1990-08-20 becomes
            // local midnight of that day.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar cal = new GregorianCalendar(Locale.US);
            try {
                java.util.Date date = sdf.parse(initialBirthdayStr);
                if (date != null) {
                    cal.setTime(date);
                    cal.getTimeInMillis();
                    this.syncBirthdayLock();
                    // Age is computed against TimeSource's current time. It is recomputed only
                    // when the birthday preference changes, not as days pass.
                    this.setAge(computeAge(cal.getTime(), TimeSource.getInstance2().now()));
                }
            } catch (ParseException e) {
                this.setAge(-1);
                this.syncBirthdayLock();
            }
        } else {
            this.setAge(-1);
            this.syncBirthdayLock();
        }
        // Runs on the shared thread pool and reaches setMetric in onPostExecute on the main
        // thread, so metric may still read -1 right after construction.
        new InitialSizeTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        SizeObserver sizeObserver = new SizeObserver(context, handler, this);
        ContentResolver resolver = context.getContentResolver();
        // Passing true also delivers changes to URIs below this directory URI.
        resolver.registerContentObserver(MatDbProvider.ZALRETEC_DIR_URI, true, sizeObserver);
    }

    /**
     * Uses double-checked lazy creation. The first call stores its application context, and the
     * contexts of later callers are ignored.
     */
    public static UserSettings getInstance(final Context context) {
        if (instance == null) {
            synchronized (UserSettings.class) {
                if (instance == null) {
                    instance = new UserSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // Acquires and releases the birthday lock without guarding any state.
    public final void syncBirthdayLock() {
        this.birthdayLock.writeLock().lock();
        this.birthdayLock.writeLock().unlock();
    }

    /**
     * Returns the whole years between dob and now, using default-zone calendars. A year is
     * subtracted when now's month is earlier, or it is the same month and now's day is earlier.
     * Example: dob 1990-08-20 and now 2024-03-10 give a year difference of 34 and a month
     * difference of -5, so the result is 33. With dob 1990-03-20 the month difference is 0 but 10
     * < 20, so the result is also 33. With dob 1990-03-10 the result is 34.
     */
    public static int computeAge(java.util.Date dob, long now) {
        Calendar dobCal = Calendar.getInstance();
        dobCal.setTimeInMillis(dob.getTime());
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);
        int year = nowCal.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);
        int month = (nowCal.get(Calendar.MONTH) + 1) - (dobCal.get(Calendar.MONTH) + 1);
        if (month < 0) {
            year--;
            month = (12 - (dobCal.get(Calendar.MONTH) + 1)) + (nowCal.get(Calendar.MONTH) + 1);
            if (nowCal.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH)) {
                month--;
            }
        } else if (month == 0 && nowCal.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH)) {
            year--;
            month = 11;
        }
        // The day remainder is read but not used for the result.
        if (nowCal.get(Calendar.DAY_OF_MONTH) > dobCal.get(Calendar.DAY_OF_MONTH)) {
            nowCal.get(Calendar.DAY_OF_MONTH);
            dobCal.get(Calendar.DAY_OF_MONTH);
        } else if (nowCal.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH)) {
            nowCal.get(Calendar.DAY_OF_MONTH);
            nowCal.add(Calendar.MONTH, -1);
            nowCal.getActualMaximum(5);
            dobCal.get(Calendar.DAY_OF_MONTH);
        } else if (month == 12) {
            year++;
        }
        return year;
    }

    /**
     * Returns -1 when no valid birthday is known.
     */
    public final int getAge() {
        this.ageLock.readLock().lock();
        try {
            return this.age;
        } finally {
            this.ageLock.readLock().unlock();
        }
    }

    public final int getGender() {
        this.genderLock.readLock().lock();
        try {
            return this.gender;
        } finally {
            this.genderLock.readLock().unlock();
        }
    }

    public final float getSize() {
        this.sizeLock.readLock().lock();
        try {
            return this.size;
        } finally {
            this.sizeLock.readLock().unlock();
        }
    }

    /**
     * A stored nonzero value wins. Otherwise gender 1 uses 223 - 0.9 × age, truncated, and every
     * other gender uses 226 - age. For age 30 both formulas give 196; with the unknown age -1 they
     * give 223 and 227.
     */
    public final int getMaxHeartRate() {
        int rateToCalculate;
        String keyMaxHr = this.context.getString(R.string.global_settings_user_maxhr_key);
        int maxHr = this.prefs.getInt(keyMaxHr, 0);
        if (maxHr == 0) {
            int age = getAge();
            if (getGender() == 1) {
                rateToCalculate = (int) (223.0d - (age * 0.9d));
                maxHr = rateToCalculate;
            } else {
                rateToCalculate = 226 - age;
                maxHr = rateToCalculate;
            }
        }
        return maxHr;
    }

    /**
     * Persists the formula value and drops the saved zones. Because the stored value is then
     * nonzero, getMaxHeartRate keeps returning it after the age changes. apply() writes
     * asynchronously, and onSharedPreferenceChanged ignores both keys.
     */
    public final void resetMaxHeartRate() {
        int age = getAge();
        int maxHr = getGender() == 1 ? (int) (223.0d - (age * 0.9d)) : 226 - age;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(this.context.getString(R.string.global_settings_user_maxhr_key), maxHr);
        editor.remove(this.context.getString(R.string.global_settings_user_hrzones_key));
        editor.apply();
    }

    public final void setAge(int age) {
        this.ageLock.writeLock().lock();
        try {
            this.age = age;
        } finally {
            this.ageLock.writeLock().unlock();
        }
    }

    public final void setGender(int gender) {
        this.genderLock.writeLock().lock();
        try {
            this.gender = gender;
        } finally {
            this.genderLock.writeLock().unlock();
        }
    }

    /**
     * Storing 0 makes getMaxHeartRate fall back to the formula. A null or empty zones string
     * removes the zones key instead of being stored.
     */
    public final void saveHeartRateSettings(int maxHr, String zonesJson) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(this.context.getString(R.string.global_settings_user_maxhr_key), maxHr);
        if (zonesJson != null && !zonesJson.isEmpty()) {
            editor.putString(this.context.getString(R.string.global_settings_user_hrzones_key), zonesJson);
        } else {
            editor.remove(this.context.getString(R.string.global_settings_user_hrzones_key));
        }
        editor.apply();
    }

    public final void setMetric(float metric) {
        this.metricLock.writeLock().lock();
        try {
            this.metric = metric;
        } finally {
            this.metricLock.writeLock().unlock();
        }
    }

    /**
     * Only the gender, size and birthday keys are handled, and any other key leaves the cached
     * fields unchanged. Each branch repeats the constructor's parsing, so both paths give the same
     * values for the same stored data.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(this.genderKey)) {
            String selectedGender = sharedPreferences.getString(this.genderKey, "0");
            if ("0".equalsIgnoreCase(selectedGender)) {
                setGender(0);
                return;
            } else if ("1".equalsIgnoreCase(selectedGender)) {
                setGender(1);
                return;
            } else {
                setGender(2);
                return;
            }
        }
        if (key.equals(this.sizeKey)) {
            float sizeFloat = sharedPreferences.getFloat(this.sizeKey, -1.0f);
            float newSize = sizeFloat / 100.0f;
            this.sizeLock.writeLock().lock();
            try {
                this.size = newSize;
                // The finally block still releases the write lock after this return.
                return;
            } finally {
                this.sizeLock.writeLock().unlock();
            }
        }
        if (key.equals(this.birthdayKey)) {
            String newBirthdayStr = sharedPreferences.getString(this.birthdayKey, "");
            if (newBirthdayStr != null && !newBirthdayStr.isEmpty()) {
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar cal = new GregorianCalendar(Locale.US);
                try {
                    java.util.Date date = sdf.parse(newBirthdayStr);
                    if (date != null) {
                        cal.setTime(date);
                        cal.getTimeInMillis();
                        syncBirthdayLock();
                        setAge(computeAge(cal.getTime(), TimeSource.getInstance2().now()));
                    }
                } catch (ParseException e) {
                    // An unparseable birthday resets age to -1 rather than keeping the previous
                    // age.
                    this.setAge(-1);
                    this.syncBirthdayLock();
                }
            } else {
                this.setAge(-1);
                this.syncBirthdayLock();
            }
        }
    }

    /**
     * Returns null when no zones string has been saved.
     */
    public final String getHeartRateZones() {
        String keyZones = this.context.getString(R.string.global_settings_user_hrzones_key);
        return this.prefs.getString(keyZones, null);
    }

    /**
     * Loads latestWeight() once off the main thread. The weak references keep the task from
     * holding the context or settings alive. If the context was collected, the task returns 0.0,
     * and that value is still stored.
     */
    public static final class InitialSizeTask extends AsyncTask<Void, Void, Float> {
        public final WeakReference<Context> contextRef;
        public final WeakReference<UserSettings> settingsRef;

        public InitialSizeTask(Context context, UserSettings settings) {
            this.contextRef = new WeakReference<>(context);
            this.settingsRef = new WeakReference<>(settings);
        }

        @Override
        public final Float doInBackground(Void... params) {
            Context currentContext = this.contextRef.get();
            if (currentContext != null) {
                MatDbProviderUtils utils = new MatDbProviderUtils(currentContext);
                float weight = (float) utils.latestWeight();
                return weight;
            }
            return 0.0f;
        }

        @Override
        public final void onPostExecute(Float newWeight) {
            UserSettings settings = this.settingsRef.get();
            if (settings != null) {
                // onPostExecute runs on the main thread, so metric is written there under
                // metricLock.
                settings.setMetric(newWeight);
            }
        }
    }

    /**
     * Saves only the first measurement passed to execute, and only while the context is still
     * reachable and that measurement is non-null.
     */
    public static final class SaveTask extends AsyncTask<BodyMeasurement, Void, Void> {
        public final WeakReference<Context> contextRef;

        public SaveTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public final Void doInBackground(BodyMeasurement[] params) {
            Context currentContext = this.contextRef.get();
            if (currentContext != null && params[0] != null) {
                MatDbProviderUtils utils = new MatDbProviderUtils(currentContext);
                utils.saveZalreTec(params[0], 5);
            }
            return null;
        }
    }

    /**
     * Each notification rereads latestWeight() synchronously on the handler's thread and stores
     * it. Nothing happens once the context or settings have been collected.
     */
    public static final class SizeObserver extends ContentObserver {
        public final WeakReference<Context> contextRef;
        public final WeakReference<UserSettings> settingsRef;

        public SizeObserver(Context context, Handler handler, UserSettings settings) {
            super(handler);
            this.contextRef = new WeakReference<>(context);
            this.settingsRef = new WeakReference<>(settings);
        }

        @Override
        public final void onChange(boolean selfChange) {
            Context currentContext = this.contextRef.get();
            UserSettings settings = this.settingsRef.get();
            if (currentContext != null && settings != null) {
                MatDbProviderUtils utils = new MatDbProviderUtils(currentContext);
                float weight = (float) utils.latestWeight();
                settings.setMetric(weight);
            }
        }
    }
}
