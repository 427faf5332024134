/*
 * Builds a first-run settings screen on the AndroidX preference library. onCreatePreferences
 * inflates the preference XML, looks up the custom birthdate, body-measure, numeric and list
 * preferences, and attaches summary providers that render stored values through one shared
 * UnitFormatter. onDisplayPreferenceDialog sends the three custom preference types to their own
 * dialog fragments. onResume registers this fragment as a SharedPreferences listener, writes
 * locale-dependent defaults once, and opens a checklist dialog when the launching intent flags a
 * first run; onPause removes the listener. Changes to the list keys are copied back into the list
 * preferences and make dependent summaries recompute.
 */
package com.mivatec.fragments.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.d1_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.userdata.ActivityTracker;
import app.userdata.UserStatusLoader;
import app.workout2.UnitFormatter;
import measures.BodyMeasures;
import app.dialogs.ChecklistInfoDialogFragment;

import com.mivatec.R;
import com.mivatec.settings.SpXZalreTecPreference;
import com.mivatec.settings.SpXDatePreference;
import com.mivatec.settings.SpXListPreference;
import com.mivatec.settings.SpXNumeric2Preference;

import settings.dialog.BirthdateDialog;
import settings.dialog.ZalreTecDialog;
import settings.dialog.NumericPreferenceDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InitialXPreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Fragment tag of the checklist dialog; onResume looks it up before showing so that a dialog
     * already restored by the fragment manager is not added a second time.
     */
    private static final String MANAGE = "DIALOG";
    public static final int DEFAULT_INDEX = 0;

    /**
     * Created in onCreatePreferences before any summary provider is attached, because every
     * provider formats its output through it.
     */
    public UnitFormatter formatter;
    /**
     * Set only from the "firsttime" intent extra; when true, onResume shows the checklist dialog.
     */
    public boolean firstTime = false;
    /**
     * Assigned in the same branch that can set firstTime to true, so it is non-null whenever the
     * checklist dialog is shown from onResume.
     */
    public UserStatusLoader settings;

    /**
     * Kept as fields so onSharedPreferenceChanged can move the list selections and reattach the
     * numeric and body-measure summary providers; each holds whatever findPreference returned for
     * its key.
     */
    public SpXNumeric2Preference numericPreference;
    public SpXZalreTecPreference zalreTecPreference;
    public SpXListPreference formatPreference;
    public SpXListPreference unitPreference;
    public SpXListPreference heightPreference;
    public SpXListPreference weightPreference;


    @Override
    public final void onCreatePreferences(@SuppressWarnings("UnusedParameters") Bundle savedInstanceState, String rootKey)
    {
        //Load preferences and views
        setPreferencesFromResource(R.xml.pref_initial_x, rootKey);

        //Initialize global values
        Intent intent = getActivity().getIntent();
        // Checking containsKey first means an intent without the extra leaves firstTime false and
        // settings null.
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("firsttime"))
        {
            firstTime = intent.getExtras().getBoolean("firsttime");
            settings = ActivityTracker.getInstance(getActivity().getApplicationContext()).userStatus;
        }

        //Initialze unit formatter
        formatter = new UnitFormatter(getActivity());

        //Retrieve the referenced preference objects
        String key = getResources().getString(R.string.birthdate);
        // A missing key gives null here, and the null check then skips attaching the provider.
        SpXDatePreference datePreference = (SpXDatePreference) getPreferenceScreen().findPreference(key);
        if(datePreference != null)
            datePreference.setSummaryProvider(dateSummaryProvider);

        key = getResources().getString(R.string.bodymeasuressampleboy);
        zalreTecPreference = (SpXZalreTecPreference) getPreferenceScreen().findPreference(key);
        if(zalreTecPreference != null)
            zalreTecPreference.setSummaryProvider(zalreTecSummaryProvider);

        key = getResources().getString(R.string.body_size_ca);
        // Its provider is reattached from onSharedPreferenceChanged when the unit key changes.
        numericPreference = (SpXNumeric2Preference) getPreferenceScreen().findPreference(key);;
        if(numericPreference != null)
            numericPreference.setSummaryProvider(numericSummaryProvider);

        key = getResources().getString(R.string.get_size);
        // Only a local because no listener branch touches it; its summary comes solely from
        // formatSummaryProvider.
        Preference modePreference = (SpXListPreference) getPreferenceScreen().findPreference(key);
        if(modePreference != null)
            modePreference.setSummaryProvider(formatSummaryProvider);

        // These four list preferences get no summary provider here; onSharedPreferenceChanged
        // moves their selected index when the stored index string changes.
        key = getResources().getString(R.string.pref_key_unit);
        unitPreference = (SpXListPreference) getPreferenceScreen().findPreference(key);
        key = getResources().getString(R.string.pref_key_format);
        formatPreference = (SpXListPreference) getPreferenceScreen().findPreference(key);
        key = getResources().getString(R.string.pref_key_height);
        heightPreference = (SpXListPreference) getPreferenceScreen().findPreference(key);
        key = getResources().getString(R.string.pref_key_weight);
        weightPreference = (SpXListPreference) getPreferenceScreen().findPreference(key);;
    }

    /**
     * The library calls this when a dialog preference is clicked. Each custom type gets its own
     * PreferenceDialogFragmentCompat built from the key, and any other type falls back to the
     * library's default dialog. PreferenceDialogFragmentCompat finds its preference through the
     * target fragment, so the deprecated setTargetFragment call is required, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onDisplayPreferenceDialog(Preference preference)
    {
        //Generated dialog reference
        PreferenceDialogFragmentCompat dialogFragment = null;

        //Use specific dialogs
        if (preference instanceof SpXDatePreference)
            dialogFragment = BirthdateDialog.newInstance(preference.getKey());
        else if (preference instanceof SpXNumeric2Preference)
            dialogFragment = NumericPreferenceDialog.newInstance(preference.getKey());
        else if (preference instanceof SpXZalreTecPreference)
            dialogFragment = ZalreTecDialog.newInstance(preference.getKey());

        //Display dialog
        if (dialogFragment != null)
        {
            //Manually set fragment target and display
            dialogFragment.setTargetFragment(this, 0);
            // The library tags its own preference dialogs with this same string and checks for it
            // before opening one, so that check also covers these dialogs.
            dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
        {
            //Use default dialog
            super.onDisplayPreferenceDialog(preference);
        }
    }


    /**
     * Pairs with the registration in onResume so no change callbacks reach the fragment while it
     * is paused.
     */
    @Override
    public final void onPause()
    {
        super.onPause();

        /* Unregister the preference change listener */
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        //unregister change event listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        /* Set up a listener whenever a key changes */
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        //store locale dependent defaults on first run
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // The boolean stored under this key marks that defaults were written. If it is absent or
        // false the block runs, and it is set to true at the end, so the defaults are written only
        // once for this preference file.
        String firstRunKey = getResources().getString(R.string.pref_send_step_event);
        if(!sharedPreferences.contains(firstRunKey) || !sharedPreferences.getBoolean(firstRunKey, false))
        {
            // Locale.toString joins language and country with an underscore, e.g. "en_GB";
            // contains matches a country code anywhere in it. "en_GB" contains "GB", so all four
            // keys get "1", while "de_DE" matches none and takes the else branch.
            String key, systemLocale = Locale.getDefault().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(systemLocale.contains("MX") || systemLocale.contains("CA") || systemLocale.contains("GB") || systemLocale.contains("IE")
                    || systemLocale.contains("AU") || systemLocale.contains("ZA") || systemLocale.contains("JM")
                    || systemLocale.contains("JP") || systemLocale.contains("NZ") || systemLocale.contains("LR")
                    || systemLocale.contains("MM") || systemLocale.contains("US"))
            {
                key = getResources().getString(R.string.pref_key_unit);
                editor.putString(key, "1");
                key = getResources().getString(R.string.pref_key_weight);
                editor.putString(key, "1");
                key = getResources().getString(R.string.pref_key_format);
                editor.putString(key, "1");
                key = getResources().getString(R.string.pref_key_height);
                editor.putString(key, "1");
            }
            else
            {
                // Outside the listed countries, unit, weight and height get "0", but format still
                // gets "1".
                key = getResources().getString(R.string.pref_key_unit);
                editor.putString(key, "0");
                key = getResources().getString(R.string.pref_key_weight);
                editor.putString(key, "0");
                key = getResources().getString(R.string.pref_key_format);
                editor.putString(key, "1");
                key = getResources().getString(R.string.pref_key_height);
                editor.putString(key, "0");
            }
            // The same int, 2, is stored under this key whatever the locale.
            key = getResources().getString(R.string.get_timer);
            editor.putInt(key, 2);
            editor.putBoolean(firstRunKey, true);
            // apply writes asynchronously but notifies registered listeners of each changed key,
            // and the listener was registered above, so onSharedPreferenceChanged updates the list
            // preferences for these new values.
            editor.apply();
        }

        //show the checklist dialog on first run
        if(firstTime)
        {
            FragmentManager fm = getParentFragmentManager();
            // A dialog restored after a configuration change already carries this tag, and this
            // lookup keeps a second copy from being shown; firstTime is never cleared, so the
            // lookup runs on every resume.
            if(fm.findFragmentByTag(MANAGE) == null)
            {
                ChecklistInfoDialogFragment dialog = new ChecklistInfoDialogFragment();
                // The current flags are handed to the dialog before it is shown.
                dialog.checkedStates = settings.getFlags();
                dialog.show(fm, MANAGE);
            }
        }
    }

    /**
     * Each list key stores an index as a string. It is parsed and, if it lies within the matching
     * string array, the list preference is moved to it. Example: "1" with a two-entry array passes
     * 0 <= 1 < 2 and selects entry 1, while "5" is ignored. Keys outside these four are ignored.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        int tempValue;
        String[] loadData;

        if(key.equals(getResources().getString(R.string.pref_key_unit)))
        {
            loadData = getResources().getStringArray(R.array.pref_unit_title_cols);
            String value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);

            if(tempValue >= 0 && tempValue < loadData.length)
                unitPreference.setValueIndex(tempValue);

            // Setting the provider again makes the numeric preference regenerate its summary after
            // the unit setting changes.
            numericPreference.setSummaryProvider(numericSummaryProvider);
        }
        else if(key.equals(getResources().getString(R.string.pref_key_format)))
        {
            loadData = getResources().getStringArray(R.array.pref_date_cols);
            String value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);

            if(tempValue >= 0 && tempValue < loadData.length)
                formatPreference.setValueIndex(tempValue);
        }
        else if(key.equals(getResources().getString(R.string.pref_key_height)))
        {
            loadData = getResources().getStringArray(R.array.pref_height_cols);
            String value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);

            if(tempValue >= 0 && tempValue < loadData.length)
                heightPreference.setValueIndex(tempValue);
        }
        else if(key.equals(getResources().getString(R.string.pref_key_weight)))
        {
            loadData = getResources().getStringArray(R.array.pref_weight_cols);
            String value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);

            if(tempValue >= 0 && tempValue < loadData.length)
                weightPreference.setValueIndex(tempValue);

            // Likewise regenerates the body-measure summary after the weight setting changes.
            zalreTecPreference.setSummaryProvider(zalreTecSummaryProvider);
        }
    }


    /**
     * A negative stored value shows the default size text, and anything else is formatted as feet
     * and inches; e.g. -1 gives the default text.
     */
    public final Preference.SummaryProvider numericSummaryProvider = new Preference.SummaryProvider()
    {
        @Override
        public final CharSequence provideSummary(Preference preference)
        {
            float value = ((SpXNumeric2Preference)preference).loadValue();
            return (value < 0.0f) ? getString(R.string.default_size_summary) : formatter.formatFeetInches(value);
        }
    };

    /**
     * Reads the weight from the preference's BodyMeasures, caches it in pref.value and formats it;
     * a negative weight shows the placeholder text instead.
     */
    public final Preference.SummaryProvider zalreTecSummaryProvider = new Preference.SummaryProvider()
    {
        @Override
        public final CharSequence provideSummary(Preference preference)
        {
            SpXZalreTecPreference pref = ((SpXZalreTecPreference)preference);

            //read the current value under the read lock
            BodyMeasures measures = pref.bodyMeasures;
            // The weight is read while holding the read lock of the BodyMeasures object, so it is
            // not read while another thread holds the write lock.
            ReentrantReadWriteLock lock = measures.lock;
            lock.readLock().lock();
            float value;
            try
            {
                value = measures.weight;
            }
            finally
            {
                lock.readLock().unlock();
            }
            pref.value = value;
            return (value < 0.0f) ? getString(R.string.body_measures_summary) : formatter.formatWeight(value, true);
        }
    };

    public final d1_2 formatSummaryProvider = new d1_2(this);

    /**
     * Reads the stored string (default ""), caches it on the preference, parses it as yyyy-MM-dd
     * and formats the result with formatter.formatDate(1, millis). A null or empty value gives the
     * default date summary, and a string that fails to parse is logged and gives "".
     */
    public final Preference.SummaryProvider dateSummaryProvider = new Preference.SummaryProvider()
    {
        @Override
        public final CharSequence provideSummary(Preference preference)
        {
            SpXDatePreference pref = ((SpXDatePreference) preference);
            String defaultValue = "";
            String value = pref.readValue(defaultValue);
            pref.value = value;

            Calendar mCalendar;
            SimpleDateFormat dbFormat;
            try
            {
                mCalendar = Calendar.getInstance();
                // Locale.US keeps parsing of the digit pattern independent of the device locale;
                // "1990-04-15" parses to midnight of that day in the default time zone.
                dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }

            try
            {
                if(value == null || value.isEmpty())
                    return getString(R.string.default_date_summary);
                else
                {
                    Date date = dbFormat.parse(value);
                    if(date != null)
                        mCalendar.setTime(date);

                    //build output
                    return formatter.formatDate(1, mCalendar.getTimeInMillis());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return "";
        }
    };

}
