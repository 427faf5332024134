/*
 * Builds the same first-run settings screen on the framework PreferenceFragment, but writes every
 * summary by hand instead of using summary providers. onCreate inflates the XML, caches each
 * preference and fills all summaries from stored values, showing a toast if any step throws.
 * onResume registers for preference changes, writes locale-dependent defaults once, watches a
 * content provider URI with SummaryObserver and shows the checklist dialog on a first run; onPause
 * undoes both registrations. onSharedPreferenceChanged rewrites the summary for the key that
 * changed, and firstTime survives recreation through the saved instance state.
 */
package com.mivatec.fragments.preferences;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import app.userdata.ActivityTracker;
import app.userdata.UserStatusLoader;
import app.workout2.UnitFormatter;
import app.dialogs.ChecklistDialogFragment;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.settings.ZalreTecPreference;
import com.mivatec.settings.DatePreference;
import com.mivatec.settings.NumericPreference2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PreferenceInitialFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Tag used to find an existing checklist dialog before showing a new one.
     */
    private static final String MANAGE = "DIALOG";

    /**
     * All fetched in onCreate and used afterwards without null checks, so each key must be present
     * in the preference XML.
     */
    public DatePreference datePreference;
    public NumericPreference2 numericPreference;
    public ZalreTecPreference zalreTecPreference;
    public ListPreference modePreference;
    public ListPreference formatPreference;
    public ListPreference unitPreference;
    public ListPreference heightPreference;
    public ListPreference weightPreference;

    public UnitFormatter formatter;
    public boolean firstTime = false;
    public UserStatusLoader settings;
    /**
     * One instance per fragment, so the object registered in onResume is the same one unregistered
     * in onPause.
     */
    public final SummaryObserver summaryObserver = new SummaryObserver();

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Load preferences and views
        addPreferencesFromResource(R.xml.pref_initial);

        //Initialize global values
        Intent intent = getActivity().getIntent();
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("firsttime"))
        {
            firstTime = intent.getExtras().getBoolean("firsttime");
            settings = ActivityTracker.getInstance(getActivity().getApplicationContext()).userStatus;
        }
        // The saved flag overrides the intent value, so once onResume has cleared firstTime a
        // recreated fragment does not reopen the dialog even though the intent still says true.
        if(savedInstanceState != null)
            firstTime = savedInstanceState.getBoolean("firsttime", firstTime);

        formatter = new UnitFormatter(getActivity());

        /* references the preferences objects */
        String key = getResources().getString(R.string.birthdate);
        datePreference = (DatePreference) getPreferenceScreen().findPreference(key);

        key = getResources().getString(R.string.bodymeasuressampleboy);
        zalreTecPreference = (ZalreTecPreference) getPreferenceScreen().findPreference(key);

        key = getResources().getString(R.string.body_size_ca);
        numericPreference = (NumericPreference2) getPreferenceScreen().findPreference(key);

        key = getResources().getString(R.string.get_size);
        modePreference = (ListPreference) getPreferenceScreen().findPreference(key);

        key = getResources().getString(R.string.pref_key_unit);
        unitPreference = (ListPreference) getPreferenceScreen().findPreference(key);
        key = getResources().getString(R.string.pref_key_format);
        formatPreference = (ListPreference) getPreferenceScreen().findPreference(key);
        key = getResources().getString(R.string.pref_key_height);
        heightPreference = (ListPreference) getPreferenceScreen().findPreference(key);
        key = getResources().getString(R.string.pref_key_weight);
        weightPreference = (ListPreference) getPreferenceScreen().findPreference(key);

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // All summary setup shares one try block: the first exception, such as an unparseable
        // birthdate or an empty list value passed to parseInt, skips the remaining summaries and
        // shows the toast.
        try
        {
            /* bday summary */
            Calendar mCalendar = new GregorianCalendar(Locale.US);
            // Birthdates are stored as yyyy-MM-dd; "1990-04-15" becomes "15. Apr, 1990" through
            // the format below, with the month abbreviation taken from the default locale.
            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
            String value = datePreference.getSharedPreferences().getString(datePreference.getKey(), "");
            if (!value.equals(""))
            {
                mCalendar.setTime(dbFormat.parse(value));
                String dateVal = String.format("%1$td. %1$tb, %1$tY", mCalendar);
                datePreference.setSummary(dateVal);
            }
            else
                datePreference.setSummary(getResources().getString(R.string.default_date_summary));

            /* body size summary */
            String defaultValue = getResources().getString(R.string.body_measures_summary);
            // A positive value is shown as a weight; zero or negative shows the placeholder text.
            if (zalreTecPreference.getDefaultValue() >0)
                zalreTecPreference.setSummary(String.valueOf(formatter.formatWeight(zalreTecPreference.getDefaultValue(), true)));
            else
                zalreTecPreference.setSummary(defaultValue);

            /* sel. size summary */
            String defaultValue1 = getResources().getString(R.string.default_size_summary);
            // Same rule for the size: only a positive stored value is formatted, otherwise the
            // default size text is shown.
            if (numericPreference.readStoredValue() >0)
                numericPreference.setSummary(String.valueOf(formatter.formatFeetInches(numericPreference.readStoredValue())));
            else
                numericPreference.setSummary(defaultValue1);

            /* mode summary */
            String[] modeLabels = getResources().getStringArray(R.array.pref_altitude_mode_cols);
            String defaultValue2 = getResources().getString(R.string.defval);
            value = modePreference.getValue();
            if (value != null)
            {
                // Only 0 and 1 map to labels and any other integer shows the default value text; a
                // null value leaves the summary unchanged.
                switch (Integer.parseInt(value))
                {
                    case 0:
                        modePreference.setSummary(modeLabels[0]);
                        break;
                    case 1:
                        modePreference.setSummary(modeLabels[1]);
                        break;
                    default:
                        modePreference.setSummary(defaultValue2);
                        break;
                }
            }

            String[] data = getResources().getStringArray(R.array.pref_unit_title_cols);
            String entry = getResources().getString(R.string.pref_key_unit);
            // An out-of-range index leaves the summary as it was; an empty string makes parseInt
            // throw, and the catch below turns that into the toast.
            int valuePref = Integer.parseInt(sharedPreferences.getString(entry, ""));
            if (valuePref >= 0 && valuePref < data.length)
                unitPreference.setSummary(data[valuePref]);

            data = getResources().getStringArray(R.array.pref_date_cols);
            entry = getResources().getString(R.string.pref_key_format);
            valuePref = Integer.parseInt(sharedPreferences.getString(entry, ""));
            if (valuePref >= 0 && valuePref < data.length)
                formatPreference.setSummary(data[valuePref]);

            data = getResources().getStringArray(R.array.pref_height_cols);
            entry = getResources().getString(R.string.pref_key_height);
            valuePref = Integer.parseInt(sharedPreferences.getString(entry, ""));
            if (valuePref >= 0 && valuePref < data.length)
                heightPreference.setSummary(data[valuePref]);

            data = getResources().getStringArray(R.array.pref_weight_cols);
            entry = getResources().getString(R.string.pref_key_weight);
            valuePref = Integer.parseInt(sharedPreferences.getString(entry, ""));
            if (valuePref >= 0 && valuePref < data.length)
                weightPreference.setSummary(data[valuePref]);
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.err_set_pref),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // onCreateView runs after onCreate, so the preferences are already attached to the list.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null)
        {
            // android.R.id.list is the id of the ListView in the framework preference layout; all
            // four paddings are set to zero.
            ListView lv = v.findViewById(android.R.id.list);

            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            lv.setPadding(left, top, right, bottom);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the cleared flag survives recreation.
        outState.putBoolean("firsttime", firstTime);
    }

    @Override
    public final void onPause()
    {
        // Mirrors both registrations made in onResume.
        super.onPause();

        /* Unregister the preference change listener */
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        //unregister change event observer
        getActivity().getContentResolver().unregisterContentObserver(summaryObserver);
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
        String firstRunKey = getResources().getString(R.string.pref_send_step_event);
        // Same one-time rule as the other screen: defaults are written only while the marker
        // boolean is absent or false.
        if(!sharedPreferences.contains(firstRunKey) || !sharedPreferences.getBoolean(firstRunKey, false))
        {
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
                key = getResources().getString(R.string.pref_key_unit);
                editor.putString(key, "0");
                key = getResources().getString(R.string.pref_key_weight);
                editor.putString(key, "0");
                key = getResources().getString(R.string.pref_key_format);
                editor.putString(key, "1");
                key = getResources().getString(R.string.pref_key_height);
                editor.putString(key, "0");
            }
            key = getResources().getString(R.string.get_timer);
            editor.putInt(key, 2);
            editor.putBoolean(firstRunKey, true);
            // The listener is already registered, so these writes immediately reach
            // onSharedPreferenceChanged, which rewrites the four list summaries.
            editor.apply();
        }

        //register the content observer
        Uri mUri = MatDbProvider.ZALRETEC_DIR_URI;
        // notifyForDescendants is true, so a change notified for any URI under this directory URI
        // reaches SummaryObserver.onChange.
        getActivity().getContentResolver().registerContentObserver(mUri, true, summaryObserver);

        //show the checklist dialog on first run
        FragmentManager fm = getFragmentManager();
        if(firstTime && fm.findFragmentByTag(MANAGE) == null)
        {
            ChecklistDialogFragment dialog = new ChecklistDialogFragment();
            dialog.checkedStates = settings.getFlags();
            dialog.show(fm, MANAGE);
            // Cleared after showing, so later resumes of this instance skip the dialog, and
            // onSaveInstanceState carries the false value into a recreated fragment.
            firstTime = false;
        }
    }

    /**
     * Rewrites only the summary for the changed key. Unlike onCreate there is no surrounding
     * catch; only the birthdate branch catches its own exceptions.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        String loadData[];
        String value = "";
        int tempValue;

        if(key.equals(getResources().getString(R.string.body_size_ca)))
        {
            String defaultValue = getResources().getString(R.string.default_size_summary);
            // A missing value reads as -1 and, like zero, falls to the default size text.
            float numericValue = sharedPreferences.getFloat(key, -1f);
            if (numericValue >0)
                numericPreference.setSummary(String.valueOf(formatter.formatFeetInches(numericValue)));
            else
                numericPreference.setSummary(defaultValue);
        }
        else if(key.equals(getResources().getString(R.string.birthdate)))
        {
            try
            {
                Calendar mCalendar = new GregorianCalendar(Locale.US);
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
                String value1 = sharedPreferences.getString(key, "");
                // An empty or malformed string throws ParseException, which is logged below, so
                // the summary keeps its previous text.
                mCalendar.setTime(dbFormat.parse(value1));
                String dateVal = String.format("%1$td. %1$tb, %1$tY", mCalendar);
                datePreference.setSummary(dateVal);
            }
            catch (Exception e)
            {
                Log.d("PreferenceInitialFragment", e.getMessage());
            }
        }
        else if(key.equals(getResources().getString(R.string.get_size)))
        {
            String[] modeLabels = getResources().getStringArray(R.array.pref_altitude_mode_cols);
            String modePref = sharedPreferences.getString(key, "");
            String defaultValue = getResources().getString(R.string.defval);
            // Same 0 and 1 label mapping as in onCreate, with the default value text for any other
            // number.
            switch (Integer.parseInt(modePref))
            {
                case 0:
                    modePreference.setSummary(modeLabels[0]);
                    break;
                case 1:
                    modePreference.setSummary(modeLabels[1]);
                    break;
                default:
                    modePreference.setSummary(defaultValue);
                    break;
            }
        }
        else if(key.equals(getResources().getString(R.string.pref_key_unit)))
        {
            loadData = getResources().getStringArray(R.array.pref_unit_title_cols);
            value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);
            if(tempValue >= 0 && tempValue < loadData.length)
            {
                unitPreference.setSummary(loadData[tempValue]);
                // Setting both the summary and the selected index makes the list dialog open on
                // the stored entry.
                unitPreference.setValueIndex(tempValue);
            }

            // The size summary is recomputed here after a unit change.
            String defaultValue1 = getResources().getString(R.string.default_size_summary);
            if (numericPreference.readStoredValue() >0)
                numericPreference.setSummary(String.valueOf(formatter.formatFeetInches(numericPreference.readStoredValue())));
            else
                numericPreference.setSummary(defaultValue1);
        }
        else if(key.equals(getResources().getString(R.string.pref_key_format)))
        {
            loadData = getResources().getStringArray(R.array.pref_date_cols);
            value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);
            if(tempValue >= 0 && tempValue < loadData.length)
            {
                formatPreference.setSummary(loadData[tempValue]);
                formatPreference.setValueIndex(tempValue);
            }
        }
        else if(key.equals(getResources().getString(R.string.pref_key_height)))
        {
            loadData = getResources().getStringArray(R.array.pref_height_cols);
            value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);
            if(tempValue >= 0 && tempValue < loadData.length)
            {
                heightPreference.setSummary(loadData[tempValue]);
                heightPreference.setValueIndex(tempValue);
            }
        }
        else if(key.equals(getResources().getString(R.string.pref_key_weight)))
        {
            loadData = getResources().getStringArray(R.array.pref_weight_cols);
            value = sharedPreferences.getString(key, "");
            tempValue = Integer.parseInt(value);
            if(tempValue >= 0 && tempValue < loadData.length)
            {
                weightPreference.setSummary(loadData[tempValue]);
                weightPreference.setValueIndex(tempValue);
            }

            // A weight change also refreshes the body-measure summary, using the positive-only
            // rule from onCreate.
            String defaultValue = getResources().getString(R.string.body_measures_summary);
            if (zalreTecPreference.getDefaultValue() >0)
                zalreTecPreference.setSummary(String.valueOf(formatter.formatWeight(zalreTecPreference.getDefaultValue(), true)));
            else
                zalreTecPreference.setSummary(defaultValue);
        }
    }

    ////////////////////////////////////////////////////
    // Objects declaration
    ////////////////////////////////////////////////////

    public final class SummaryObserver extends ContentObserver
    {
        public SummaryObserver()
        {
            // new Handler() binds to the looper of the thread that constructs the fragment, and
            // onChange is posted there, where the summary is updated.
            super(new Handler());
        }

        /**
         * Ignores selfChange and re-renders the body-measure summary from getDefaultValue with the
         * same positive-only rule used in onCreate.
         */
        @Override
        public final void onChange(boolean selfChange)
        {
            String defaultValue = getResources().getString(R.string.body_measures_summary);
            if(zalreTecPreference.getDefaultValue() >0)
                zalreTecPreference.setSummary(String.valueOf(formatter.formatWeight(zalreTecPreference.getDefaultValue(),
                        true)));
            else
                zalreTecPreference.setSummary(defaultValue);
        }
    }
}
