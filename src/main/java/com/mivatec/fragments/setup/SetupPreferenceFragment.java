/*
 * Shows the setup screen for personal data and measurement units, backed by the preference
 * screen's SharedPreferences. onCreatePreferences inflates the screen, attaches summary providers
 * that render size, weight, gender and birthday through a UnitFormatter, and caches the four unit
 * list preferences. While resumed, the fragment is registered as a SharedPreferences listener: the
 * first resume writes locale-based unit defaults, and each later unit change resyncs the matching
 * list and refreshes the size or weight summary. Custom preference types open their own dialogs.
 * The host parent fragment or activity gets the toolbar title and button text.
 */
package com.mivatec.fragments.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXZalreTecPreference;
import com.mivatec.settings.SpXDatePreference;
import com.mivatec.settings.SpXListPreference;
import com.mivatec.settings.SpXNumeric2Preference;

import app.dialogs.ChecklistInfoDialogFragment;
import app.workout2.UnitFormatter;
import settings.dialog.BirthdateDialog;
import settings.dialog.ZalreTecDialog;
import settings.dialog.NumericPreferenceDialog;
import app.workout.model.UserSettings;
import app.userdata.ActivityTracker;
import app.userdata.UserStatusLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Listens for SharedPreferences changes only between onResume and onPause, where it registers and
 * unregisters itself.
 */
public class SetupPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Resolved in onAttach and cleared in onDestroy, which is why onViewCreated checks it for null
     * before use.
     */
    private SetupActivityCallback mSetupActivityCallback;

    /**
     * Created in onCreatePreferences before any summary provider is attached, because every
     * provider formats through it.
     */
    private UnitFormatter mWorkoutFormater;
    /**
     * Read from the "currentPage" argument in onCreate, and stays 0 when the fragment has no
     * arguments.
     */
    private int mCurrentPage;

    /**
     * These preferences are cached in onCreatePreferences. onSharedPreferenceChanged uses them
     * directly, so the inflated XML must define them under their keys.
     */
    private SpXNumeric2Preference mUserSize;
    private SpXListPreference mUnitLength;
    private SpXListPreference mUnitEnergy;
    private SpXListPreference mUnitTemperature;
    private SpXListPreference mUnitWeight;
    private SpXZalreTecPreference mUserWeightDb;

    /**
     * Set from the "firsttime" intent extra. When true, each onResume tries to show the checklist
     * dialog.
     */
    private boolean mShowFirstTimeDialog = false;
    /**
     * Assigned only in the same branch that can set mShowFirstTimeDialog, so onResume reads it
     * only after it has been set.
     */
    private UserStatusLoader mCheckSettingsFilledOut;

    /**
     * Writes default units once per install. On a locale of "en_US", the "US" match stores "1" for
     * all four unit keys. On "de_DE", no code matches, so length, weight and temperature get "0"
     * and energy gets "1".
     */
    private void countrySpecificInitialPreferences() {
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        SharedPreferences.Editor editor;
        String firstTimeKey = getResources().getString(R.string.key_first_time);
        // A missing key and a stored false both count as a first run.
        boolean firstTime = !prefs.contains(firstTimeKey) || !prefs.getBoolean(firstTimeKey, false);
        if (firstTime) {
            editor = prefs.edit();
            // Locale.toString gives forms like "en_GB". The case-sensitive contains calls match
            // the uppercase country part anywhere in that string.
            String country = Locale.getDefault().toString();
            //check country code and set appropiate setting
            if (country.contains("MX") || country.contains("CA") || country.contains("GB") || country.contains("IE") ||
                    country.contains("AU") || country.contains("ZA") || country.contains("JM") || country.contains("JP") ||
                    country.contains("NZ") || country.contains("LR") || country.contains("MM") || country.contains("US")) {
                editor.putString(getResources().getString(R.string.key_units_length), "1");
                editor.putString(getResources().getString(R.string.key_units_weight), "1");
                editor.putString(getResources().getString(R.string.key_units_energy), "1");
                editor.putString(getResources().getString(R.string.key_units_temperature), "1");
            } else {
                editor.putString(getResources().getString(R.string.key_units_length), "0");
                editor.putString(getResources().getString(R.string.key_units_weight), "0");
                editor.putString(getResources().getString(R.string.key_units_energy), "1");
                editor.putString(getResources().getString(R.string.key_units_temperature), "0");
            }
            editor.putInt(getResources().getString(R.string.key_last_player_page), 2);
            // Setting the flag true makes every later onResume skip this whole block.
            editor.putBoolean(firstTimeKey, true);
            //not to forget save editings for shared preferences
            editor.apply();
        }
    }

    /**
     * A negative stored length means the user has not entered one, so the "unknown" text is shown.
     * Otherwise the value is formatted as feet and inches.
     */
    private final Preference.SummaryProvider<SpXNumeric2Preference> mLenghtSummaryProvider = new Preference.SummaryProvider<SpXNumeric2Preference>() {

        @Override
        public CharSequence provideSummary(SpXNumeric2Preference preference) {
            float length = preference.loadValue();
            return length < 0 ? getString(R.string.user_size_unknown) : mWorkoutFormater.formatFeetInches(length);
        }
    };

    /**
     * Reads the shared metric value under its read lock and copies it into storedValue, so the
     * preference holds the same number the summary shows. A negative weight shows the "unknown"
     * text.
     */
    private final Preference.SummaryProvider<SpXZalreTecPreference> mWeightSummaryProvider = new Preference.SummaryProvider<SpXZalreTecPreference>() {

        @Override
        public CharSequence provideSummary(SpXZalreTecPreference preference) {
            UserSettings measureHelper = preference.measureHelper;

            float weight;

            // The lock is taken before the try, so the finally block only unlocks a lock that was
            // actually acquired.
            measureHelper.metricLock.readLock().lock();
            try {
                weight = measureHelper.metric;
            } finally {
                measureHelper.metricLock.readLock().unlock();
            }

            preference.storedValue = weight;

            return weight < 0 ? getString(R.string.user_weight_unknown) : mWorkoutFormater.formatWeight(weight, true);
        }
    };

    /**
     * Parses the stored value as an integer, so it must be a decimal string. "0" and "1" return
     * the entry value at that index, and any other number returns the "unknown" text.
     */
    private CharSequence formatGender(SpXListPreference pref) {
        String entry = pref.getValue();
        String[] entryValues;
        entryValues = getResources().getStringArray(R.array.user_sex_list_entry_values);
        int val = Integer.parseInt(entry);
        switch (val) {
            case 0:
                return entryValues[0];
            case 1:
                return entryValues[1];
            default:
                return getString(R.string.user_gender_unknown);
        }
    }

    /**
     * A method reference lets formatGender serve as the gender summary provider.
     */
    private final Preference.SummaryProvider<SpXListPreference> mGenderSummaryProvider = this::formatGender;

    /**
     * Expects the persisted birthday as "yyyy-MM-dd", parsed with Locale.US so the date format
     * does not depend on the device locale. An empty value gives the "unknown" text. A parse
     * failure is caught and leaves the summary as "". For example, "1990-05-17" is set on the
     * calendar and passed to formatDate as milliseconds.
     */
    private final Preference.SummaryProvider<SpXDatePreference> mDateSummaryProvider = new Preference.SummaryProvider<SpXDatePreference>() {

        @Override
        public CharSequence provideSummary(SpXDatePreference pref) {
            String result = "";
            String entry = pref.getPersistedString("");
            // dateValue is set from the raw persisted string before parsing, so the preference
            // gets it even when parsing fails.
            pref.dateValue = entry;
            try {
                Calendar calendar = Calendar.getInstance();

                //Date formatting
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                if (entry == null || entry.isEmpty()) {
                    result = getString(R.string.user_birthday_unknown);
                } else {
                    Date d = f.parse(entry);
                    // When no date comes back, the calendar keeps the current time from
                    // getInstance.
                    if (d != null)
                        calendar.setTime(d);
                    result = mWorkoutFormater.formatDate(1, calendar.getTimeInMillis());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    /**
     * The page number travels in the arguments Bundle, so it survives re-creation of the fragment,
     * and onCreate reads it back.
     */
    public static SetupPreferenceFragment newInstance(Integer num) {
        SetupPreferenceFragment fragment = new SetupPreferenceFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("currentPage", num);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentPage = getArguments().getInt("currentPage", 0);
        }
    }

    /**
     * A parent fragment takes priority over the host context as the callback. Either one must
     * implement SetupActivityCallback, or attaching fails with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (getParentFragment() != null) {
                mSetupActivityCallback = (SetupActivityCallback) getParentFragment();
            } else {
                mSetupActivityCallback = (SetupActivityCallback) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SetupActivityCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.al_preferences_system, rootKey);

        // The first-time extra is read from the hosting activity's intent, not from the fragment
        // arguments.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("firsttime")) {
                    mShowFirstTimeDialog = intent.getExtras().getBoolean("firsttime");
                    mCheckSettingsFilledOut = ActivityTracker.getInstance(getActivity().getApplicationContext()).userStatus;
                }
            }
        }

        mWorkoutFormater = new UnitFormatter(getActivity());

        // start formatting datepicker in Fragment
        String key = getResources().getString(R.string.key_user_birthday);
        SpXDatePreference datePreference = (SpXDatePreference) getPreferenceScreen().findPreference(key);
        if (datePreference != null) {
            datePreference.setSummaryProvider(mDateSummaryProvider);
        }

        String keyWeightDb = getResources().getString(R.string.key_user_weight);
        mUserWeightDb = (SpXZalreTecPreference) getPreferenceScreen().findPreference(keyWeightDb);
        if (mUserWeightDb != null)
            mUserWeightDb.setSummaryProvider(mWeightSummaryProvider);

        String key1 = getResources().getString(R.string.key_user_size);
        mUserSize = (SpXNumeric2Preference) getPreferenceScreen().findPreference(key1);
        if (mUserSize != null) {
            mUserSize.setSummaryProvider(mLenghtSummaryProvider);
        }

        String keyuserGender = getResources().getString(R.string.key_user_gender);
        SpXListPreference genderPreference = (SpXListPreference) getPreferenceScreen().findPreference(keyuserGender);
        if (genderPreference != null) {
            genderPreference.setSummaryProvider(mGenderSummaryProvider);
        }

        String key9 = getResources().getString(R.string.key_units_length);
        mUnitLength = (SpXListPreference) getPreferenceScreen().findPreference(key9);

        String key10 = getResources().getString(R.string.key_units_energy);
        mUnitEnergy = (SpXListPreference) getPreferenceScreen().findPreference(key10);

        String key11 = getResources().getString(R.string.key_units_temperature);
        mUnitTemperature = (SpXListPreference) getPreferenceScreen().findPreference(key11);

        String key12 = getResources().getString(R.string.key_units_weight);
        mUnitWeight = (SpXListPreference) getPreferenceScreen().findPreference(key12);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSetupActivityCallback = null;
    }

    /**
     * Each custom preference type gets its own dialog, created from the preference key. The target
     * fragment lets the dialog find this screen's preference. The tag matches the one
     * PreferenceFragmentCompat uses for its own dialogs. Any other type falls back to the default
     * handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof SpXDatePreference) {
            // Date Time
            dialogFragment = BirthdateDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXNumeric2Preference) {
            // Length
            dialogFragment = NumericPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXZalreTecPreference) {
            // Weight
            dialogFragment = ZalreTecDialog.newInstance(preference.getKey());
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Registering before countrySpecificInitialPreferences lets its first-run writes trigger this
     * fragment's listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        countrySpecificInitialPreferences();
        if (mShowFirstTimeDialog) {
            FragmentManager fragmentManager = getParentFragmentManager();

            final String TAG_FRAGMENT_DIALOG = "DIALOG";
            // Looking up the tag first means a dialog restored by the FragmentManager, or still
            // open from an earlier resume, is not shown twice.
            boolean showDialog = fragmentManager.findFragmentByTag(TAG_FRAGMENT_DIALOG) == null;
            if (showDialog) {
                ChecklistInfoDialogFragment dialogFragment = new ChecklistInfoDialogFragment();
                // The checklist state comes from the user status loader each time the dialog is
                // created.
                dialogFragment.checkedStates = mCheckSettingsFilledOut.getFlags();
                dialogFragment.show(fragmentManager, TAG_FRAGMENT_DIALOG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * For each unit key, the stored string is parsed as an index and checked against the length of
     * that unit's entry-values array. Only an index inside that range is applied to the list
     * preference. For example, "1" with a two-entry array selects index 1. Energy and temperature
     * have no dependent summary here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getResources().getString(R.string.key_units_length))) {
            String[] entryValues;
            entryValues = getResources().getStringArray(R.array.entryvalues_unit_length);

            // The stored value must be a numeric string, since parseInt throws on anything else,
            // including the "" returned when the key is missing.
            int val = Integer.parseInt(sharedPreferences.getString(key, ""));
            if ((val >= 0) && (val < entryValues.length)) {
                mUnitLength.setValueIndex(val);
            }

            // setSummaryProvider notifies the preference of a change, so the size summary is
            // rebuilt in the new length unit.
            mUserSize.setSummaryProvider(mLenghtSummaryProvider);
        } else if (key.equals(getResources().getString(R.string.key_units_energy))) {
            String[] entryValues;
            entryValues = getResources().getStringArray(R.array.entryvalues_unit_energy);

            int val = Integer.parseInt(sharedPreferences.getString(key, ""));

            if ((val >= 0) && (val < entryValues.length)) {
                mUnitEnergy.setValueIndex(val);
            }
        } else if (key.equals(getResources().getString(R.string.key_units_temperature))) {
            String[] entryValues;
            entryValues = getResources().getStringArray(R.array.entryvalues_unit_temperature);

            int val = Integer.parseInt(sharedPreferences.getString(key, ""));

            if ((val >= 0) && (val < entryValues.length)) {
                mUnitTemperature.setValueIndex(val);
            }
        } else if (key.equals(getResources().getString(R.string.key_units_weight))) {
            String[] entryValues;
            entryValues = getResources().getStringArray(R.array.entryvalues_unit_weight);

            int val = Integer.parseInt(sharedPreferences.getString(key, ""));

            if ((val >= 0) && (val < entryValues.length)) {
                mUnitWeight.setValueIndex(val);
            }

            // Re-setting the provider makes the weight summary re-read the metric value and format
            // it in the new weight unit.
            mUserWeightDb.setSummaryProvider(mWeightSummaryProvider);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The title and button text are pushed to the host only after the view exists, and only while
     * the callback is attached.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSetupActivityCallback != null) {
            mSetupActivityCallback.setToolbarTitle(getString(R.string.preference_category_system) + " - " + getString(R.string.units));
            mSetupActivityCallback.setButtonText(getString(R.string.close));
        }
    }

}
