/*
 * Edits body size or weight on two NumberPicker wheels, chosen by the num2Unit attribute. On open
 * it takes the current value from UserProfile, reads the metric (0) or imperial (1) unit
 * preference, sets the wheel ranges and labels, and converts the value into wheel positions. On
 * confirm it converts the wheels back to centimetres or kilograms, storing a size under the size
 * key in shared preferences and a weight through UserProfile.saveWeight. Each step rereads the
 * unit preference, so the conversions on close match the wheels only while that preference is
 * unchanged.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mivatec.R;

import app.workout.model.UserProfile;

import app.prefs2.TimeSource;

public class ZalreTecPreference extends DialogPreference {
    public Context context;
    /**
     * 1 is size, 2 is weight; any other attribute value leaves 0, and then neither switch sets up
     * the wheels.
     */
    public int measureType = 0;
    public NumberPicker integerPicker;
    public NumberPicker fractionPicker;
    public TextView unitLabel;
    /**
     * Handled as centimetres for size, as the size wheel ranges and saved value show, and as
     * kilograms for weight.
     */
    public float value;
    public TextView fractionUnitLabel;
    public UserProfile userProfile;

    public ZalreTecPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public ZalreTecPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Returns -1 when measureType matches neither size nor weight.
     */
    public final float getDefaultValue() {
        switch (measureType) {
            case 1: {
                return this.userProfile.getSizeMeters();
            }
            case 2: {
                return this.userProfile.getWeight();
            }
        }
        return -1.0F;
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        this.userProfile = new UserProfile(context);
        setDialogLayoutResource(R.layout.settings_dialog_body_measure);
        TypedArray numericAttributes = context.obtainStyledAttributes(attrs, R.styleable.NumericPreference2Attributes);
        // Compared ignoring case, so "Weight" also selects weight.
        String promptId = numericAttributes.getString(R.styleable.NumericPreference2Attributes_num2Unit);
        if ((promptId != null) && (promptId.equalsIgnoreCase("size"))) {
            measureType = 1;
        } else if ((promptId != null) && (promptId.equalsIgnoreCase("weight"))) {
            measureType = 2;
        }
        numericAttributes.recycle();
    }

    @Override
    public final void onBindDialogView(View view) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        integerPicker = (NumberPicker) view.findViewById(R.id.numericpref2_beforeComma);
        fractionPicker = (NumberPicker) view.findViewById(R.id.numericpref2_afterComma);
        unitLabel = (TextView) view.findViewById(R.id.numericpref2_beforeCommaUnit);
        fractionUnitLabel = (TextView) view.findViewById(R.id.numericpref2_afterCommaUnit);


        // Here we set the wheels ranges and values

        String unitsOfMeasurePrefs;
        switch (measureType) {
            case 1: {
                value = userProfile.getSizeMeters();
                unitsOfMeasurePrefs = context.getResources().getString(R.string.setting_userprofile_units_of_measure);
                String unitValues = sharedPreferences.getString(unitsOfMeasurePrefs, "0");
                // The unit is stored as a string, so a non-numeric value throws
                // NumberFormatException, and any number other than 0 or 1 leaves the wheels
                // unconfigured.
                int unitIdentifier = Integer.parseInt(unitValues);
                switch (unitIdentifier) {
                    case 0: {
                        unitLabel.setText(context.getResources().getString(R.string.common_units_cm));
                        fractionPicker.setVisibility(View.GONE);
                        fractionUnitLabel.setVisibility(View.GONE);
                        // Metric size uses a single wheel of 90 to 250 cm, with the fraction wheel
                        // hidden.
                        integerPicker.setMinValue(90);
                        integerPicker.setMaxValue(250);
                        break;
                    }
                    case 1: {
                        unitLabel.setText("'");
                        fractionUnitLabel.setText("\"");
                        fractionPicker.setVisibility(View.VISIBLE);
                        fractionUnitLabel.setVisibility(View.VISIBLE);
                        // Imperial size uses feet from 3 to 7 on the first wheel and inches from 0
                        // to 11 on the second.
                        integerPicker.setMinValue(3);
                        integerPicker.setMaxValue(7);
                        fractionPicker.setMinValue(0);
                        fractionPicker.setMaxValue(11);
                    }
                }
                break;
            }
            case 2: {
                value = userProfile.getWeight();
                unitsOfMeasurePrefs = context.getResources().getString(R.string.setting_userprofile_units_of_measure_weight);
                String unitValues = sharedPreferences.getString(unitsOfMeasurePrefs, "0");
                int unitIdentifier = Integer.parseInt(unitValues);
                switch (unitIdentifier) {
                    case 0: {
                        unitLabel.setText(".");
                        fractionUnitLabel.setText(context.getResources().getString(R.string.common_weight_unit_kg));
                        fractionPicker.setVisibility(View.VISIBLE);
                        fractionUnitLabel.setVisibility(View.VISIBLE);
                        // Metric weight is whole kilograms from 30 to 250 plus tenths from 0 to 9;
                        // imperial uses 66 to 550 pounds with the same tenths wheel.
                        integerPicker.setMinValue(30);
                        integerPicker.setMaxValue(250);
                        fractionPicker.setMinValue(0);
                        fractionPicker.setMaxValue(9);
                        break;
                    }
                    case 1: {
                        unitLabel.setText(".");
                        fractionUnitLabel.setText(context.getResources().getString(R.string.common_weight_unit_lb));
                        fractionPicker.setVisibility(View.VISIBLE);
                        fractionUnitLabel.setVisibility(View.VISIBLE);
                        integerPicker.setMinValue(66);
                        integerPicker.setMaxValue(550);
                        fractionPicker.setMinValue(0);
                        fractionPicker.setMaxValue(9);
                    }
                }
                break;
            }
        }

        // Now update integer picker value based on the setting

        float pickerValue = value;

        switch (measureType) {
            case 1: {        // SIZE
                unitsOfMeasurePrefs = context.getResources().getString(R.string.setting_userprofile_units_of_measure);
                String unitValues = sharedPreferences.getString(unitsOfMeasurePrefs, "0");
                int unitIdentifier = Integer.parseInt(unitValues);
                switch (unitIdentifier) {
                    case 0: {
                        // Truncates, so 172.8 cm shows as 172; a missing value (0 or less) shows
                        // 170.
                        if (pickerValue > 0.0F) {
                            integerPicker.setValue((int) pickerValue);
                        } else {
                            integerPicker.setValue(170);
                        }
                        break;
                    }
                    case 1: {
                        int feetValue = 0;
                        int inchesValue = 0;
                        if (pickerValue > 0.0F) {
                            // Example: 180 cm gives 5 feet (180 / 30.48 = 5.9), and the remaining
                            // 27.6 cm gives 10.87 inches, rounded to 11, so 5'11".
                            feetValue = (int) (pickerValue / 30.48F);
                            inchesValue = Math.round((pickerValue - feetValue * 30.48F) / 2.54F);
                            // Rounding can reach 12, as with 182 cm: 5 feet and 11.65 inches round
                            // to 12, which becomes 6'0" to stay inside the 0 to 11 wheel.
                            if (inchesValue == 12) { feetValue++; inchesValue = 0; }
                            integerPicker.setValue(feetValue);
                            fractionPicker.setValue(inchesValue);
                        } else {
                            // Without a stored size the wheels show 5'7".
                            integerPicker.setValue(5);
                            fractionPicker.setValue(7);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {        // WEIGHT
                unitsOfMeasurePrefs = context.getResources().getString(R.string.setting_userprofile_units_of_measure_weight);
                String unitValues = sharedPreferences.getString(unitsOfMeasurePrefs, "0");
                int unitIdentifier = Integer.parseInt(unitValues);
                switch (unitIdentifier) {
                    case 0: {
                        int decimalValue = 0;
                        if (pickerValue > 0.0F) {
                            int tenths = Math.round(pickerValue * 10.0F);
                            decimalValue = tenths / 10;
                            // Example: 72.46 gives 725 tenths, 72 on the first wheel and 5
                            // tenths, so 72.5.
                            int fractionValue = tenths % 10;
                            integerPicker.setValue(decimalValue);
                            fractionPicker.setValue(fractionValue);
                        } else {
                            integerPicker.setValue(70);
                            fractionPicker.setValue(0);
                        }
                        break;
                    }
                    case 1: {
                        int decimalValue = 0;
                        if (pickerValue > 0.0F) {
                            // Example: 70 kg / 0.45359236 = 154.32 lb, which is 1543 tenths, so
                            // 154 on the first wheel and 3 tenths.
                            float lbFactor = pickerValue / 0.45359236F;
                            int tenths = Math.round(lbFactor * 10.0F);
                            decimalValue = tenths / 10;
                            int fractionValue = tenths % 10;
                            integerPicker.setValue(decimalValue);
                            fractionPicker.setValue(fractionValue);
                        } else {
                            // Without a stored weight the wheels show 154.0 lb, close to the 70 kg
                            // metric default.
                            integerPicker.setValue(154);
                            fractionPicker.setValue(0);
                        }
                    }
                }
                break;
            }
        }

        // Turning wrap off makes the wheels stop at their limits instead of jumping from maximum
        // to minimum.
        integerPicker.setWrapSelectorWheel(false);
        fractionPicker.setWrapSelectorWheel(false);
        super.onBindDialogView(view);
    }

    /**
     * The flag is the dialog's positive result; a cancel stores nothing and skips super.
     */
    @Override
    public final void onDialogClosed(boolean addedNewDevice) {
        if (!addedNewDevice) {
            return;
        }
        float newValue = 0.0F;
        String unitsOfMeasurePrefs;
        switch (measureType) {
            case 1: {        // SIZE
                unitsOfMeasurePrefs = context.getResources().getString(R.string.setting_userprofile_units_of_measure);
                String unitValues = getSharedPreferences().getString(unitsOfMeasurePrefs, "0");
                int unitIdentifier = Integer.parseInt(unitValues);
                switch (unitIdentifier) {
                    case 0: {
                        newValue = integerPicker.getValue();
                        break;
                    }
                    case 1: {
                        // Example: 5'11" gives 5 × 30.48 + 11 × 2.54 = 180.34 cm, so a 180 cm
                        // value shown as 5'11" comes back as 180.34.
                        float cmValue = integerPicker.getValue() * 30.48F;
                        float inchToCm = fractionPicker.getValue() * 2.54F;
                        newValue = cmValue + inchToCm;
                        break;
                    }
                }
                break;
            }
            case 2: {
                unitsOfMeasurePrefs = context.getResources().getString(R.string.setting_userprofile_units_of_measure_weight);
                String unitValues = getSharedPreferences().getString(unitsOfMeasurePrefs, "0");
                int unitIdentifier = Integer.parseInt(unitValues);
                switch (unitIdentifier) {
                    case 0: {
                        float w = integerPicker.getValue();
                        float after = fractionPicker.getValue();
                        // Example: wheels at 72 and 5 give 72.5 kg.
                        newValue = w + after / 10.0F;
                        break;
                    }
                    case 1:
                        float w = integerPicker.getValue();
                        float after = fractionPicker.getValue();
                        // Example: 154.3 lb times 0.45359236 gives about 69.99 kg, so a 70 kg
                        // value shown in pounds comes back slightly lower.
                        newValue = (w + after / 10.0F) * 0.45359236F;
                        break;
                }
                break;
            }
        }
        this.value = newValue;
        if (measureType == 1) {
            // A size is stored in centimetres under the size key, where UserProfile reads it.
            getSharedPreferences().edit().putFloat(context.getResources().getString(R.string.global_settings_user_size_float_key), newValue).commit();
        } else {
            // Weight is saved through UserProfile with the current time taken from TimeSource.
            userProfile.saveWeight(newValue, TimeSource.getInstance2().now());
        }
        super.onDialogClosed(addedNewDevice);
    }
}
