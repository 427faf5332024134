/*
 * Edits the four speed thresholds and the mode of one sport inline. Tapping a threshold moves a
 * single SpeedPicker into that row, hides the row's text and enlarges the two labels next to it.
 * selectedRow links the parts: updatePickerValue loads speeds[selectedRow] into the picker, the
 * picker writes edits back through adjustSpeeds, and refreshUi redraws the texts. onResume loads
 * the settings together with the last sport number and the preset flag, and onPause saves them, so
 * leaving the screen is what stores the edits. Switching sport or mode, or restoring defaults,
 * sets selectedRow to -1.
 */
package com.mivatec.fragments.sporteditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivatec.R;

import app.workout2.SportTypes;
import app.workout2.SportThresholds;
import app.workout2.UnitFormatter;

import app.dialog.OnSportTypeSelectedListener;
import app.dialog.SportTypeDialog;

public class SporteditorFragment extends Fragment implements View.OnClickListener, OnSportTypeSelectedListener, AdapterView.OnItemSelectedListener, SpeedPicker.ValueChangeListener {

    public boolean paceMode;
    public int sportNumber;
    public int imageRes;
    public int nameResId;
    /**
     * Index into speeds of the row being edited, or -1 when none is; SpeedPicker reads it to know
     * where to store a new value.
     */
    public int selectedRow = -1;

    /**
     * Display density, set in onCreate and used to turn dp sizes into pixels.
     */
    public float density = 1.0f;

    public SharedPreferences preferences;
    /**
     * Set in onResume from a preference; SpeedPicker uses it to choose the spacing it passes to
     * adjustSpeeds.
     */
    public boolean usePreset;

    public UnitFormatter unitFormatter2;

    public ImageView imageView;
    public TextView nameView;
    public TextView speedView3, speedView2, speedView1, speedView0;
    public Spinner modeSpinner;
    public TextView labelE, labelD, labelC, labelB, labelA;
    public RelativeLayout row3, row2, row1, row0;
    public View rootView;

    public final double[] speeds = new double[4];
    public SpeedPicker valuePicker;

    @Override
    public final void onSportTypeChanged(int newType, int distance) {
        // The old sport is saved before the switch, and the selection is cleared because row
        // indexes referred to the old sport's values.
        saveSettings(SportTypes.wrapById(sportNumber));
        sportNumber = newType;
        loadSettings(SportTypes.wrapById(sportNumber));
        selectedRow = -1;
        refreshUi();
        updateRowLayout();
    }

    public final void updateRowLayout() {
        // A view can have only one parent, so the picker is detached from its previous row before
        // it is added anywhere.
        if (valuePicker.getParent() != null) {
            RelativeLayout parent = (RelativeLayout) valuePicker.getParent();
            parent.removeView(valuePicker);
        }

        speedView3.setVisibility(View.VISIBLE);
        speedView2.setVisibility(View.VISIBLE);
        speedView1.setVisibility(View.VISIBLE);
        speedView0.setVisibility(View.VISIBLE);

        // With selectedRow at -1 no case matches, so the picker stays detached and every text
        // stays visible.
        switch (selectedRow) {
            case 3:
                speedView3.setVisibility(View.GONE);
                row3.addView(valuePicker);
                break;
            case 2:
                speedView2.setVisibility(View.GONE);
                row2.addView(valuePicker);
                break;
            case 1:
                speedView1.setVisibility(View.GONE);
                row1.addView(valuePicker);
                break;
            case 0:
                speedView0.setVisibility(View.GONE);
                row0.addView(valuePicker);
                break;
        }
        // 92 and 48 are dp sizes; at density 2.0 they become 184 and 96 pixels.
        int largeHeight = (int) (92 * density);
        int normalHeight = (int) (48 * density);
        speedView3.setHeight(normalHeight);
        speedView2.setHeight(normalHeight);
        speedView1.setHeight(normalHeight);
        speedView0.setHeight(normalHeight);
        // The selected row enlarges two labels: row 0 enlarges A and B, row 1 B and C, row 2 C and
        // D, and row 3 D and E. With no selection all labels keep the normal height.
        switch (selectedRow) {
            case 3:
                labelA.setHeight(normalHeight);
                labelB.setHeight(normalHeight);
                labelC.setHeight(normalHeight);
                labelD.setHeight(largeHeight);
                labelE.setHeight(largeHeight);
                break;
            case 2:
                labelA.setHeight(normalHeight);
                labelB.setHeight(normalHeight);
                labelC.setHeight(largeHeight);
                labelD.setHeight(largeHeight);
                labelE.setHeight(normalHeight);
                break;
            case 1:
                labelA.setHeight(normalHeight);
                labelB.setHeight(largeHeight);
                labelC.setHeight(largeHeight);
                labelD.setHeight(normalHeight);
                labelE.setHeight(normalHeight);
                break;
            case 0:
                labelA.setHeight(largeHeight);
                labelB.setHeight(largeHeight);
                labelC.setHeight(normalHeight);
                labelD.setHeight(normalHeight);
                labelE.setHeight(normalHeight);
                break;
            default:
                labelA.setHeight(normalHeight);
                labelB.setHeight(normalHeight);
                labelC.setHeight(normalHeight);
                labelD.setHeight(normalHeight);
                labelE.setHeight(normalHeight);
                break;
        }
    }

    /**
     * imageRes and nameResId are later used as an image resource and a string resource in
     * refreshUi.
     */
    public final void loadSettings(SportThresholds wrapper) {
        speeds[0] = wrapper.getTooSlowSpeed(preferences);
        speeds[1] = wrapper.getSlowSteadySpeed(preferences);
        speeds[2] = wrapper.getSteadyFastSpeed(preferences);
        speeds[3] = wrapper.getTooFastSpeed(preferences);
        paceMode = wrapper.isPaceType(preferences);
        imageRes = wrapper.sportGroup;
        nameResId = wrapper.sportType;
    }

    /**
     * Writes all five values unconditionally, whether or not they changed.
     */
    public final void saveSettings(SportThresholds wrapper) {
        wrapper.setTooSlowSpeed(preferences, speeds[0]);
        wrapper.setSlowSteadySpeed(preferences, speeds[1]);
        wrapper.setSteadyFastSpeed(preferences, speeds[2]);
        wrapper.setTooFastSpeed(preferences, speeds[3]);
        wrapper.setPaceType(preferences, paceMode);
    }

    /**
     * Clamps val so that there is still room for the other thresholds at the given spacing, and
     * stores it at index which. It then raises the thresholds above and lowers those below until
     * each neighbouring pair is at least threshold apart.
     */
    public final void adjustSpeeds(double val, double threshold, int which) {
        // The upper bound leaves one spacing for each threshold above which, and the lower bound
        // one for each threshold below it. When val is clamped, the picker is reset so its wheels
        // show the stored value.
        if (val > 69.444444444 - threshold * (speeds.length - 1 - which)) {
            val = 69.444444444 - threshold * (speeds.length - 1 - which);
            valuePicker.setValue(val);
        } else if (val < 0.554 + threshold * which) {
            val = 0.554 + threshold * which;
            valuePicker.setValue(val);
        }
        speeds[which] = val;
        // keep the thresholds ascending with at least the given spacing
        for (int i = which + 1; i < speeds.length; i++) {
            if (speeds[i] < speeds[i - 1] + threshold) {
                speeds[i] = speeds[i - 1] + threshold;
            }
        }
        // Example with spacing 0.2777777777777778 and speeds {1.0, 2.0, 3.0, 4.0}: setting index 1
        // to 2.9 raises index 2 to about 3.178. Index 3 stays at 4.0 because it is already far
        // enough above, and index 0 stays at 1.0 because it is below 2.9 minus the spacing.
        for (int i = which - 1; i >= 0; i--) {
            if (speeds[i] > speeds[i + 1] - threshold) {
                speeds[i] = speeds[i + 1] - threshold;
            }
        }
    }

    public final void updatePickerValue() {
        // Loads the selected threshold into the picker; with no selection the picker keeps its
        // last value.
        switch (selectedRow) {
            case 0:
                valuePicker.setValue(speeds[0]);
                break;
            case 1:
                valuePicker.setValue(speeds[1]);
                break;
            case 2:
                valuePicker.setValue(speeds[2]);
                break;
            case 3:
                valuePicker.setValue(speeds[3]);
                break;
        }
    }

    /**
     * Only redraws the texts and spinner from the fields; moving the picker and changing row
     * heights is left to updateRowLayout.
     */
    public final void refreshUi() {
        imageView.setImageResource(imageRes);
        nameView.setText(nameResId);

        if (paceMode) {
                modeSpinner.setSelection(1);
            } else {
                modeSpinner.setSelection(0);
            }

        if (paceMode) {
            speedView3.setText(unitFormatter2.formatSpeedAsPace(speeds[3], true));
            speedView2.setText(unitFormatter2.formatSpeedAsPace(speeds[2], true));
            speedView1.setText(unitFormatter2.formatSpeedAsPace(speeds[1], true));
            speedView0.setText(unitFormatter2.formatSpeedAsPace(speeds[0], true));
        } else {
            speedView3.setText(unitFormatter2.formatSpeed(speeds[3], true));
            speedView2.setText(unitFormatter2.formatSpeed(speeds[2], true));
            speedView1.setText(unitFormatter2.formatSpeed(speeds[1], true));
            speedView0.setText(unitFormatter2.formatSpeed(speeds[0], true));
        }
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.name:
                // Any existing DIALOG fragment is removed in the same transaction that shows the
                // new one, and the transaction goes on the back stack.
                FragmentManager fm = getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("DIALOG");
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                if (fragment != null) {
                    ft.remove(fragment);
                }
                ft.addToBackStack(null);

                SportTypeDialog dialog2 = SportTypeDialog.newInstance();
                dialog2.setTargetFragment(this, 234);
                dialog2.currentType = 23;
                dialog2.show(ft, "DIALOG");

                break;

            case R.id.button4:
                // Each threshold text selects its own row, and the picker is filled before
                // updateRowLayout moves it, so it appears with the right value.
                selectedRow = 3;
                updatePickerValue();
                refreshUi();
                updateRowLayout();
                break;
            case R.id.button3:
                selectedRow = 2;
                updatePickerValue();
                refreshUi();
                updateRowLayout();
                break;
            case R.id.button2:
                selectedRow = 1;
                updatePickerValue();
                refreshUi();
                updateRowLayout();
                break;
            case R.id.button1:
                selectedRow = 0;
                updatePickerValue();
                refreshUi();
                updateRowLayout();
                break;

            case R.id.restore:
                // Clears the stored settings and reads back what the wrapper then returns,
                // dropping any unsaved edits.
                int sportnumber = sportNumber;
                SportThresholds wrapper = SportTypes.wrapById(sportnumber);
                wrapper.clearSettings(preferences);
                loadSettings(wrapper);
                selectedRow = -1;
                refreshUi();
                updateRowLayout();
                break;

            case R.id.cancel:
                // Finishing the activity leads to onPause, which saves the current values.
                Activity activity = getActivity();
                activity.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitFormatter2 = new UnitFormatter(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity());

        Resources res = getActivity().getResources();
        density = res.getDisplayMetrics().density;

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sporteditor, container, false);

        RelativeLayout name = rootView.findViewById(R.id.name);
        name.setOnClickListener(this);
        imageView = rootView.findViewById(R.id.imageView1);
        nameView = rootView.findViewById(R.id.textName);
        modeSpinner = rootView.findViewById(R.id.modeSpinner);
        modeSpinner.setOnItemSelectedListener(this);

        speedView3 = rootView.findViewById(R.id.button4);
        speedView2 = rootView.findViewById(R.id.button3);
        speedView1 = rootView.findViewById(R.id.button2);
        speedView0 = rootView.findViewById(R.id.button1);

        speedView3.setOnClickListener(this);
        speedView2.setOnClickListener(this);
        speedView1.setOnClickListener(this);
        speedView0.setOnClickListener(this);

        labelE = rootView.findViewById(R.id.button5);
        labelD = rootView.findViewById(R.id.button6);
        labelC = rootView.findViewById(R.id.button7);
        labelB = rootView.findViewById(R.id.button8);
        labelA = rootView.findViewById(R.id.button9);

        row3 = rootView.findViewById(R.id.row3);
        row2 = rootView.findViewById(R.id.row2);
        row1 = rootView.findViewById(R.id.row1);
        row0 = rootView.findViewById(R.id.row0);

        // One picker is created per view and stays detached until a row is selected.
        valuePicker = new SpeedPicker(getActivity());
        valuePicker.setOnValueChangedListener(this);
        int pickerColor = getActivity().getResources().getColor(R.color.clock_settings_highlighter);
        valuePicker.setBackgroundColor(pickerColor);
        int padding = (int)(5 * density);
        valuePicker.setPadding(padding, padding, padding, padding);

        Button btn = rootView.findViewById(R.id.restore);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.cancel);
        btn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is speed and 1 is pace. Any other position leaves the mode as it was, but the
        // selection is still cleared.
        if (position == 0) {
            paceMode = false;
            valuePicker.setPaceMode(false);
        } else if (position == 1) {
            paceMode = true;
            valuePicker.setPaceMode(true);
        }
        selectedRow = -1;
        refreshUi();
        updateRowLayout();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Records the sport number and writes its settings so that onResume reads them back.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Sporteditor_LASTSPORTNUMBER", sportNumber);
        editor.apply();

        saveSettings(SportTypes.wrapById(sportNumber));
    }

    @Override
    public final void onResume() {
        super.onResume();

        String key = getResources().getString(R.string.key_PresetActive);
        // Any stored value other than the string 0 turns presets on, and a missing key counts as
        // off.
        String value = preferences.getString(key, "0");
        usePreset = !value.equals("0");

        // Reloading from preferences replaces the values in memory with what onPause last stored.
        sportNumber = preferences.getInt("Sporteditor_LASTSPORTNUMBER", 0);
        loadSettings(SportTypes.wrapById(sportNumber));
        refreshUi();
        updateRowLayout();
    }
}
