/*
 * Fills the user-profile settings screen with readable summaries for a date, a weight, a height
 * and a list choice, and keeps them current while the screen is visible. onCreate reads each
 * stored value and sets its summary, or a placeholder text when nothing usable is stored.
 * onSharedPreferenceChanged repeats the same formatting for the height, date and list keys after
 * an edit. The listener is registered in onResume and removed in onPause, so edits made while the
 * screen is hidden do not refresh summaries. When the launching intent carries a firsttime extra
 * set to true, onResume also shows ChecklistDialogFragment, seeded with the user's status flags.
 */
package com.mivatec.fragments.preferences;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.mivatec.settings.ZalreTecPreference;
import com.mivatec.settings.DatePreference;
import com.mivatec.settings.NumericPreference2;

import app.dialogs.ChecklistDialogFragment;
import app.userdata.ActivityTracker;
import app.userdata.UserStatusLoader;

import app.workout2.UnitFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PreferenceUserFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener  {

    public DatePreference datePreference;
    public ListPreference listPreference;
    public ZalreTecPreference zalreTecPreference;
    public NumericPreference2 numericPreference;  
    /**
     * Turns the stored numbers into display text for weight and height.
     */
    public UnitFormatter formatter;
    /**
     * Set only from the intent extra; userSettings is assigned in the same branch, so it is filled
     * whenever firstTime can be true.
     */
    public boolean firstTime = false;
    public UserStatusLoader userSettings;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(2132148231);
        Intent intent = getActivity().getIntent();
        
        // Both checks guard against an activity started without extras.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("firsttime")) {
                firstTime = intent.getExtras().getBoolean("firsttime");
                userSettings = ActivityTracker.getInstance(getActivity().getApplicationContext()).userStatus;
            }
        }
        
        formatter = new UnitFormatter(getActivity());
        
        String key = getResources().getString(2131952932);

        datePreference = (DatePreference) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952938);

        zalreTecPreference = (ZalreTecPreference) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952936);

        numericPreference = (NumericPreference2) getPreferenceScreen()
                .findPreference(key);

        key = getResources().getString(2131952934);

        listPreference = (ListPreference) getPreferenceScreen()
                .findPreference(key);

        // Any failure below, such as a date that does not parse or a list value that is not a
        // number, skips the remaining summaries and shows a single toast instead.
        try {

            Calendar birthDay = new GregorianCalendar(Locale.US);

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            String dateStringValue = datePreference.getSharedPreferences()
                    .getString(datePreference.getKey(), "");

            // An empty string means no date was stored, so the placeholder is shown instead of
            // trying to parse.
            if (!dateStringValue.equals("")) {

                Date dateValue;

                dateValue = dateFormat.parse(dateStringValue);
                birthDay.setTime(dateValue);

                // A stored 1990-04-07 is parsed and formatted as 07. Apr, 1990 in an English
                // locale; the month name follows the device locale.
                String formattedDate = String.format("%1$td. %1$tb, %1$tY",
                        birthDay);
                datePreference.setSummary(formattedDate);

            } else
                datePreference.setSummary(
                        getResources().getString(2131952933));

            String formattedBodyweight = getResources().getString(
                    2131952940);

            // The weight is read through getDefaultValue, not through readStoredValue as the
            // height below is; zero or less counts as unset and shows the placeholder.
            if (zalreTecPreference.getDefaultValue() > 0)
                zalreTecPreference.setSummary(String.valueOf(formatter.formatWeight(
                        zalreTecPreference.getDefaultValue(), true)));
            else
                zalreTecPreference.setSummary(formattedBodyweight);


            String formattedBodyheight = getResources().getString(2131952937);
            
            // Height is shown in feet and inches; zero or less counts as unset and shows the
            // placeholder.
            if (numericPreference.readStoredValue() > 0)
                numericPreference.setSummary(String.valueOf(formatter.formatFeetInches(
                        numericPreference.readStoredValue())));
            else
                numericPreference.setSummary(formattedBodyheight);

            String selections[] = getResources().getStringArray(
                    2130903062);

            String invalidSettingGender = getResources().getString(
                    2131952830);

            // A null value means the list was never set, and its summary stays as the XML defines
            // it.
            String currentValue = listPreference.getValue();

            if (currentValue != null) {

                // The stored value is an index string: 0 and 1 pick the first two array entries,
                // any other number shows the invalid-setting text, and a non-number throws into
                // the catch below.
                switch (Integer.parseInt(currentValue)) {
                case 0:
                    listPreference.setSummary(selections[0]);
                    break;
                case 1:
                    listPreference.setSummary(selections[1]);
                    break;
                default:
                    listPreference.setSummary(invalidSettingGender);
                    break;
                }
            }

        } catch (Exception e) {

            String msg = getActivity().getResources().getString(
                    2131952245);

            Toast toast = Toast.makeText(getActivity(), msg,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, parent, savedInstanceState);

        if (v != null) {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // Zero padding lets the list rows run to the edges of the container.
            lv.setPadding(0, 0, 0, 0);
        }

        return v;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the listener is held only while the
        // fragment is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        if (firstTime) {
            FragmentManager fm = getFragmentManager();
            // Looking up the tag first stops a second dialog being stacked on a restored one after
            // rotation or on each return to this screen.
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment == null) {
                ChecklistDialogFragment dialog = new ChecklistDialogFragment();
                // The dialog starts from the user's current flags rather than an empty checklist.
                dialog.checkedStates = userSettings.getFlags();
                dialog.show(fm,"DIALOG");
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        
        if (key.equals(
                getResources().getString(2131952936))) {
            
            String formattedBodyheight = getResources().getString(
                    2131952937);
            
            // -1 is returned when the key holds no value, so a cleared height shows the
            // placeholder.
            float value = sharedPreferences.getFloat(key, -1);
            
            if (value > 0)
                numericPreference.setSummary(String.valueOf(formatter.formatFeetInches(value)));
            else
                numericPreference.setSummary(formattedBodyheight);
            
        } else if (key.equals(getResources().getString(
                2131952932))) {

            try {

                // An empty or malformed string fails to parse here, so only a debug log is written
                // and the previous summary stays.
                String dateString = sharedPreferences.getString(key, "");

                Calendar birthDay = new GregorianCalendar(Locale.US);
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd");
                Date dateValue;

                dateValue = dateFormat.parse(dateString);
                birthDay.setTime(dateValue);

                String formattedDate = String.format("%1$td. %1$tb, %1$tY",
                        birthDay);
                datePreference.setSummary(formattedDate);

            } catch (Exception e) {
                Log.d("PreferenceUserFragment", e.getMessage());
            }

        } else if (key.equals(getResources().getString(
                2131952934))) {

            String selections[] = getResources().getStringArray(
                    2130903062);
            String currentValue = sharedPreferences.getString(key, "");
            String invalidSettingGender = getResources().getString(
                    2131952830);

            // Same index mapping as in onCreate: 0 and 1 pick array entries, and any other number
            // shows the invalid-setting text.
            switch (Integer.parseInt(currentValue)) {
            case 0:
                listPreference.setSummary(selections[0]);
                break;
            case 1:
                listPreference.setSummary(selections[1]);
                break;
            default:
                listPreference.setSummary(invalidSettingGender);
                break;
            }
        }
    }
}
