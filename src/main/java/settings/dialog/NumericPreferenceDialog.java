/*
 * Edits one float preference through two number pickers in one of three modes taken from the bound
 * SpXNumeric2Preference's type: height (1), weight (2) or generic (3). onCreate caches the context
 * and default SharedPreferences, which both later steps read to find whether the user chose metric
 * or imperial units. onBindDialogView first sets labels, visibility and picker ranges, then
 * converts the stored value into picker positions. onDialogClosed, on a positive result, converts
 * the pickers back into stored units (kilograms and centimetres, judging by the conversion
 * factors) and writes the result to the preference.
 */
package settings.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXNumeric2Preference;

public class NumericPreferenceDialog extends PreferenceDialogFragmentCompat {

    /**
     * Copied from the preference's type; any value other than 1, 2 or 3 leaves the pickers
     * unconfigured, and a positive close then saves 0.
     */
    public int unitMode;
    /**
     * Used only in generic mode, to clamp the value and set the whole picker's range; the defaults
     * 0 to 255 stay when the preference is not an SpXNumeric2Preference.
     */
    public float maxValue = 255;
    public float minValue = 0;

    public NumberPicker wholePicker;
    public NumberPicker fractionPicker;
    public TextView separatorLabel;
    public TextView unitLabel;

    public Context context;
    public SharedPreferences preferences;

    /**
     * The preference key goes under "key" in the arguments, which PreferenceDialogFragmentCompat
     * uses to locate the preference that getPreference returns.
     */
    public static NumericPreferenceDialog newInstance(String key) {
        NumericPreferenceDialog fragment = new NumericPreferenceDialog();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields stay null until onCreate runs, and the bind and close steps read the unit
        // settings through them.
        this.context = getContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    }

    @Override
    public final View onCreateDialogView(Context context) {

        return super.onCreateDialogView(context);
    }

    @Override
    public final void onBindDialogView(View view) {

        wholePicker = view.findViewById(R.id.wholePicker);
        fractionPicker = view.findViewById(R.id.fractionPicker);
        separatorLabel = view.findViewById(R.id.separatorLabel);
        unitLabel = view.findViewById(R.id.unitLabel);

        // Placeholder that matters only when the preference is not an SpXNumeric2Preference; with
        // unitMode still 0, neither switch below uses it.
        float value = 10.1f;
        DialogPreference preference = getPreference();
        if (preference instanceof SpXNumeric2Preference) {
            SpXNumeric2Preference numericPref = (SpXNumeric2Preference) preference;
            value = numericPref.loadValue();
            unitMode = numericPref.type;
            maxValue = numericPref.maxValue;
            minValue = numericPref.minValue;
        }

        // Ranges are set in this first pass, ahead of the second switch, so the values set there
        // fall inside them.
        switch (unitMode) {
            case 2: // weight
                String unitPref = context.getResources().getString(R.string.pref_weight_units_key);
                // The unit setting is stored as a string with "0" as its default; a non-numeric
                // string throws NumberFormatException, and values other than 0 or 1 leave the
                // pickers unconfigured.
                int units = Integer.parseInt(preferences.getString(unitPref, "0"));
                switch (units) {
                    case 0: // metric
                        separatorLabel.setText(".");
                        unitLabel.setText(context.getResources().getString(R.string.unit_kg));
                        fractionPicker.setVisibility(View.VISIBLE);
                        unitLabel.setVisibility(View.VISIBLE);
                        // Metric weight takes 30 to 250 whole kilograms plus one decimal digit in
                        // the fraction picker.
                        wholePicker.setMinValue(30);
                        wholePicker.setMaxValue(250);
                        fractionPicker.setMinValue(0);
                        fractionPicker.setMaxValue(9);
                        break;
                    case 1: // imperial
                        separatorLabel.setText(".");
                        unitLabel.setText(context.getResources().getString(R.string.unit_lb));
                        fractionPicker.setVisibility(View.VISIBLE);
                        unitLabel.setVisibility(View.VISIBLE);
                        // The pound range roughly matches the kilogram one: 30 kg is about 66.1 lb
                        // and 250 kg is about 551.2 lb.
                        wholePicker.setMinValue(66);
                        wholePicker.setMaxValue(550);
                        fractionPicker.setMinValue(0);
                        fractionPicker.setMaxValue(9);
                        break;
                }
                break;
            case 1: // height
                String unitHeightPref = context.getResources().getString(R.string.pref_height_units_key);
                int unitsHeight = Integer.parseInt(preferences.getString(unitHeightPref, "0"));
                switch (unitsHeight) {
                    case 0: // metric
                        // Metric height uses only the whole picker, in centimetres from 90 to 250,
                        // with the separator label showing the unit.
                        separatorLabel.setText(context.getResources().getString(R.string.unit_m));
                        fractionPicker.setVisibility(View.GONE);
                        unitLabel.setVisibility(View.GONE);
                        wholePicker.setMinValue(90);
                        wholePicker.setMaxValue(250);
                        break;
                    case 1: // imperial
                        separatorLabel.setText("'");
                        unitLabel.setText("\"");
                        fractionPicker.setVisibility(View.VISIBLE);
                        unitLabel.setVisibility(View.VISIBLE);
                        // Imperial height puts feet from 3 to 7 in the whole picker and inches
                        // from 0 to 11 in the fraction picker.
                        wholePicker.setMinValue(3);
                        wholePicker.setMaxValue(7);
                        fractionPicker.setMinValue(0);
                        fractionPicker.setMaxValue(11);
                        break;
                }
                break;
            case 3: // generic
                // The stored value is clamped into the range, and the bounds are truncated for the
                // picker, so min 0.5 and max 9.9 give a range of 0 to 9.
                if (value > maxValue) value = maxValue;
                if (value < minValue) value = minValue;
                separatorLabel.setText(context.getResources().getString(R.string.value));
                fractionPicker.setVisibility(View.GONE);
                unitLabel.setVisibility(View.GONE);
                wholePicker.setMinValue((int) minValue);
                wholePicker.setMaxValue((int) maxValue);
        }

        // Second pass converts the stored value into picker positions; a value of 0 or less counts
        // as unset and shows a default instead.
        switch (unitMode) {
            case 2: // weight
                String unitWeightPref;
                unitWeightPref = context.getResources().getString(R.string.pref_weight_units_key);
                int unitsWeight = Integer.parseInt(preferences.getString(unitWeightPref, "0"));
                switch (unitsWeight) {
                    case 0:
                        if(value > 0) {
                            // Rounding to tenths before splitting keeps float error out of the
                            // digits: 72.46 gives 725 tenths, so the pickers show 72 and 5.
                            long tenths = Math.round(value * 10);
                            int whole = (int) (tenths / 10);
                            int fraction = (int) (tenths % 10);
                            wholePicker.setValue(whole);
                            fractionPicker.setValue(fraction);
                        } else {
                            wholePicker.setValue(70);
                            fractionPicker.setValue(0);
                        }
                        break;
                    case 1: // imperial
                        if(value > 0) {
                            // Kilograms become pounds: 70 kg divides to 154.32 lb, which is 1543
                            // tenths, so the pickers show 154 and 3.
                            value /= 0.45359236F;
                            long tenths = Math.round(value * 10);
                            int whole = (int) (tenths / 10);
                            int fraction = (int) (tenths % 10);
                            wholePicker.setValue(whole);
                            fractionPicker.setValue(fraction);
                        } else {
                            wholePicker.setValue(154); // equivalent of 70.0 kg
                            fractionPicker.setValue(0);
                        }
                        break;
                }
                break;
            case 1: // height
                String unitHeightPref;
                unitHeightPref = context.getResources().getString(R.string.pref_height_units_key);
                int unitsHeight = Integer.parseInt(preferences.getString(unitHeightPref, "0"));
                switch (unitsHeight) {
                    case 0: // metric
                        if(value > 0) {
                            // The centimetre value is truncated, so 175.8 shows as 175.
                            wholePicker.setValue((int) value);
                        } else {
                            wholePicker.setValue(170);
                        }
                        break;
                    case 1: // imperial
                        if(value > 0) {
                            // Centimetres are rounded to whole inches and split into feet and
                            // inches, so 170 cm gives 67 inches (66.93 rounded): 5 feet 7 inches.
                            int totalInches = Math.round(value / 2.54F);
                            int feet = totalInches / 12;
                            int inches = totalInches % 12;
                            wholePicker.setValue(feet);
                            fractionPicker.setValue(inches);
                        } else {
                            wholePicker.setValue(5);          // 5'
                            fractionPicker.setValue(7);       // 7"
                        }
                        break;
                }
                break;
            case 3: // generic
                // The value was clamped in the first pass, and the cast truncates it, so 7.9 shows
                // as 7.
                wholePicker.setValue((int)value);
                break;
        }

        // no wrap-around at the limits
        wholePicker.setWrapSelectorWheel(false);
        fractionPicker.setWrapSelectorWheel(false);
        super.onBindDialogView(view);
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        // Only a positive result writes anything; the unit settings are read again here, so they
        // are assumed unchanged since the dialog was bound.
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof SpXNumeric2Preference) {
                float value = 0;
                switch (unitMode) {
                    case 2: // weight
                        String unitWeightPref;
                        unitWeightPref = context.getResources().getString(R.string.pref_weight_units_key);
                        int unitsWeight = Integer.parseInt(preferences.getString(unitWeightPref, "0"));
                        switch (unitsWeight) {
                            case 0:      // metric
                                // Whole part plus tenths, so pickers at 72 and 5 give 72.5 kg.
                                value = wholePicker.getValue() + ((float)fractionPicker.getValue()) / 10;
                                break;
                            case 1:      // imperial
                                value = wholePicker.getValue() + ((float)fractionPicker.getValue()) / 10;
                                // Pounds go back to kilograms: 154.3 lb times 0.45359236 is about
                                // 69.99 kg, so a 70 kg value can drift by a few hundredths over
                                // one round trip.
                                value = value * 0.45359236F;
                                break;
                        }
                        break;

                    case 1: // height
                        String unitHeightPref;
                        unitHeightPref = context.getResources().getString(R.string.pref_height_units_key);
                        int unitsHeight = Integer.parseInt(preferences.getString(unitHeightPref, "0"));
                        switch (unitsHeight) {
                            case 0:     // metric
                                value = wholePicker.getValue();
                                break;
                            case 1: // imperial
                                // Feet and inches become centimetres: 5 feet 7 inches gives 152.4
                                // + 17.78 = 170.18 cm.
                                value = wholePicker.getValue() * 30.48F + fractionPicker.getValue() * 2.54F;
                                break;
                        }
                        break;
                    case 3: // generic
                        value = wholePicker.getValue();
                        break;
                }

                SpXNumeric2Preference pref = (SpXNumeric2Preference)preference;
                // The field is set first, and onValueChanged is passed that same field, so the
                // callback sees exactly the value just persisted.
                pref.value = value;
                pref.persistFloat(value);
                pref.onValueChanged(pref.value);
                pref.updateSummary();
            }
        }
    }
}
