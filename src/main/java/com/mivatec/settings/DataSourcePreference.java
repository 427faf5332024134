/*
 * Edits one float preference stored under this preference's key, using one or two NumberPickers
 * chosen by the unit attribute read in init: size, weight, pulse or none. onBindDialogView loads
 * the stored float, sets picker ranges and unit labels from the length or weight unit setting,
 * then setPickerValue splits the value across the pickers. On a positive close, getPickerValue
 * rebuilds the value and onDialogClosed commits it. Size is always stored in centimetres and
 * weight in kilograms, whatever unit is shown, so the imperial and pound views convert in both
 * directions. All three steps read the unit setting separately and depend on it being the same
 * each time.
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

public class DataSourcePreference extends DialogPreference {

    /**
     * Set from the num2Unit attribute; NONE when that attribute is absent or matches nothing, in
     * which case the pickers keep their layout defaults and getPickerValue returns 0.
     */
    private enum Type {
        NONE, SIZE, WEIGHT, PULSE
    }

    /**
     * Overwritten in init by the num2Default attribute, which falls back to -1; any value not
     * above 0 makes setPickerValue show a fixed starting value instead.
     */
    private float mDefaultValue = 10.1f;

    /**
     * Value being edited, in storage units (cm, kg or bpm); reloaded from preferences each time
     * the dialog binds and clamped by setMin/setMax.
     */
    private float mNumber;

    private Context mContext;
    private NumberPicker mNumberPicker1;
    private NumberPicker mNumberPicker2;

    private Type mType = Type.NONE;

    private TextView mUnit1TextView;
    private TextView mUnit2TextView;
    /**
     * Only the PULSE case uses these bounds for the picker range; they are cast to int when
     * applied, so fractions are dropped.
     */
    private float mPulseMax = 255; // for pulse max value changeable
    private float mPulseMin = 0; // for pulse min value changeable

    public DataSourcePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DataSourcePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // The layout must provide numberpicker1, numberpicker2 and their two unit TextViews, which
        // onBindDialogView looks up by id.
        setDialogLayoutResource(R.layout.settings_numeric_preference22);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.NumericPreference2Attributes);

        mDefaultValue = typedArray.getFloat(R.styleable.NumericPreference2Attributes_num2Default, -1);
        String type = typedArray.getString(R.styleable.NumericPreference2Attributes_num2Unit);
        // The comparison ignores case, so "Weight" or "PULSE" also match; null leaves the type
        // NONE.
        if (type != null && type.equalsIgnoreCase("size")) {
            mType = Type.SIZE;
        } else if (type != null && type.equalsIgnoreCase("weight")) {
            mType = Type.WEIGHT;
        } else if (type != null && type.equalsIgnoreCase("pulse")) {
            mType = Type.PULSE;
        }

        typedArray.recycle();
    }

    /**
     * Set the min value of number picker to use this for changeable values.
     */
    public void setMin(float min) {
        // Clamps the working value first, then reapplies range and value only if a dialog has
        // already been bound; it always targets the first picker, whatever the type.
        mPulseMin = min;
        checkPulseRange();
        if (mNumberPicker1 != null) {
            mNumberPicker1.setMinValue((int) mPulseMin);
            mNumberPicker1.setMaxValue((int) mPulseMax);
            mNumberPicker1.setValue((int) mNumber);
        }
    }

    /**
     * Set the max value of number picker to use this for changeable values.
     */
    public void setMax(float max) {
        mPulseMax = max;
        checkPulseRange();
        if (mNumberPicker1 != null) {
            mNumberPicker1.setMinValue((int) mPulseMin);
            mNumberPicker1.setMaxValue((int) mPulseMax);
            mNumberPicker1.setValue((int) mNumber);
        }
    }

    public float getNumber() {
        // Reads the committed preference, not mNumber, so a value only clamped by setMin/setMax or
        // still on screen is not returned.
        return getSharedPreferences().getFloat(getKey(), mDefaultValue);
    }


    /**
     * This method is to check if the current value is within the min/max range
     * of the pulse sensor. If not it will be force set to min/max
     * current 값이 min/max 범위 내에 있는지 확인하기 위함. 그렇지 않은 경우 min/max 로 설정.
     */
    private void checkPulseRange() {
        // Max is checked before min, so if min exceeds max the value ends at min, e.g. min 100,
        // max 80, value 90 becomes 80 and then 100.
        if (mNumber > mPulseMax) {
            mNumber = mPulseMax;
        }

        if (mNumber < mPulseMin) {
            mNumber = mPulseMin;
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        SharedPreferences sharedPreference = this.getSharedPreferences();

        // Views are fetched on every bind, so these fields always point at the most recently shown
        // dialog.
        mNumberPicker1 = (NumberPicker) view.findViewById(R.id.numberpicker1);
        mNumberPicker2 = (NumberPicker) view.findViewById(R.id.numberpicker2);
        mUnit1TextView = (TextView) view.findViewById(R.id.numberpicker1_unit);
        mUnit2TextView = (TextView) view.findViewById(R.id.numberpicker2_unit);

        // Reloading here discards any earlier clamping of mNumber; only the PULSE case clamps it
        // again below.
        mNumber = sharedPreference.getFloat(getKey(), mDefaultValue);

        //set value range and units according to type
        switch (mType) {
            case SIZE:
                String key = mContext.getResources().getString(R.string.settings_app_unit_length_key);
                // The unit setting is stored as a string, "0" for metric and "1" for imperial; a
                // non-numeric string throws NumberFormatException, and other integers leave the
                // pickers unconfigured.
                int size_type = Integer.parseInt(sharedPreference.getString(key, "0"));
                if (size_type == 0) {//metrics
                    mUnit1TextView.setText("cm");
                    mNumberPicker2.setVisibility(View.GONE);
                    mUnit2TextView.setVisibility(View.GONE);
                    mNumberPicker1.setMinValue(90);
                    mNumberPicker1.setMaxValue(250);
                } else if (size_type == 1) {//imperial
                    mUnit1TextView.setText("'");
                    mUnit2TextView.setText("\"");
                    mNumberPicker2.setVisibility(View.VISIBLE);
                    mUnit2TextView.setVisibility(View.VISIBLE);
                    // Imperial height uses feet 3 to 7 on the first picker and inches 0 to 11 on
                    // the second.
                    mNumberPicker1.setMinValue(3);
                    mNumberPicker1.setMaxValue(7);
                    mNumberPicker2.setMinValue(0);
                    mNumberPicker2.setMaxValue(11);
                }
                break;

            case WEIGHT:
                key = mContext.getResources().getString(R.string.settings_app_unit_weight_key);
                int weight_type = Integer.parseInt(this.getSharedPreferences().getString(key, "0"));
                if (weight_type == 0) { //Kg
                    // For weight, the first picker holds the whole part, the "." label acts as a
                    // decimal point, and the second picker holds the tenths digit.
                    mUnit1TextView.setText(".");
                    mUnit2TextView.setText(mContext.getResources().getString(R.string.wf_unit_kg));
                    mNumberPicker2.setVisibility(View.VISIBLE);
                    mUnit2TextView.setVisibility(View.VISIBLE);
                    mNumberPicker1.setMinValue(30);
                    mNumberPicker1.setMaxValue(250);
                    mNumberPicker2.setMinValue(0);
                    mNumberPicker2.setMaxValue(9);
                } else if (weight_type == 1) { //lb
                    mUnit1TextView.setText(".");
                    mUnit2TextView.setText(mContext.getResources().getString(R.string.wf_unit_lb));
                    mNumberPicker2.setVisibility(View.VISIBLE);
                    mUnit2TextView.setVisibility(View.VISIBLE);
                    mNumberPicker1.setMinValue(66);
                    mNumberPicker1.setMaxValue(550);
                    mNumberPicker2.setMinValue(0);
                    mNumberPicker2.setMaxValue(9);
                }
                break;

            case PULSE:
                // Clamping before the range is applied keeps the value that setPickerValue shows
                // within the configured pulse bounds.
                checkPulseRange();
                mUnit1TextView.setText(mContext.getResources().getString(R.string.bpm));
                mNumberPicker2.setVisibility(View.GONE);
                mUnit2TextView.setVisibility(View.GONE);
                mNumberPicker1.setMinValue((int) mPulseMin);
                mNumberPicker1.setMaxValue((int) mPulseMax);
                break;

            default:
                break;
        }

        // Runs after the ranges are set so the values land inside the new bounds rather than the
        // layout's defaults.
        setPickerValue(mNumber);

        // Without wrapping, scrolling past an end stops there instead of jumping to the other end.
        mNumberPicker1.setWrapSelectorWheel(false);
        mNumberPicker2.setWrapSelectorWheel(false);

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves both the stored value and mNumber unchanged.
        if (!positiveResult) {
            return;
        }

        SharedPreferences.Editor editor = getEditor();
        // Converts the picker contents back to storage units before saving.
        mNumber = getPickerValue();

        editor.putFloat(getKey(), mNumber);
        // commit writes synchronously, so getNumber sees the new value as soon as this returns.
        editor.commit();

        super.onDialogClosed(positiveResult);
    }

    private void setPickerValue(float value) {
        switch (mType) {
            case SIZE:
                String key = mContext.getResources().getString(R.string.settings_app_unit_length_key);
                int size_type = Integer.parseInt(this.getSharedPreferences().getString(key, "0"));
                if (size_type == 0) {//metrics
                    // Casting truncates, so 175.9 cm shows as 175; zero or negative values,
                    // including the -1 default, show 170 cm.
                    if (value > 0.0f) {
                        mNumberPicker1.setValue((int) value);
                    } else {
                        mNumberPicker1.setValue(170);
                    }
                } else if (size_type == 1) {//imperial
                    if (value > 0.0f) {
                        // Example: 175 cm gives 175 / 30.48 = 5.74, so 5 feet; the remainder 22.6
                        // cm / 2.54 = 8.9 rounds to 9, so 5'9".
                        int feet = (int) (value / 30.48f);
                        int inches = Math.round((value - (feet * 30.48f)) / 2.54f);
                        // Rounding can reach 12 inches, e.g. 182.6 cm gives 5 feet and 11.89,
                        // rounded to 12, which is shown as 6'0".
                        if (inches == 12) { feet++; inches = 0; }
                        mNumberPicker1.setValue(feet);
                        mNumberPicker2.setValue(inches);
                    } else {
                        mNumberPicker1.setValue(5);
                        mNumberPicker2.setValue(7);
                    }
                }
                break;

            case WEIGHT:
                key = mContext.getResources().getString(R.string.settings_app_unit_weight_key);
                int weight_type = Integer.parseInt(this.getSharedPreferences().getString(key, "0"));
                if (weight_type == 0) { //Kg
                    if (value > 0.0f) {
                        // Rounding to tenths first keeps the digit in 0 to 9: 72.96 kg gives 730
                        // tenths, shown as 73 and 0 rather than 72 and 10.
                        int tenths = Math.round(value * 10.0f);
                        int weightInteger = tenths / 10;
                        // Example: 72.46 kg gives 725 tenths, 72 and 5, so 72.5 is shown.
                        int weightDecimal = tenths % 10;
                        mNumberPicker1.setValue(weightInteger);
                        mNumberPicker2.setValue(weightDecimal);
                    } else {
                        mNumberPicker1.setValue(70);
                        mNumberPicker2.setValue(0);

                    }
                } else if (weight_type == 1) { //lb
                    if (value > 0.0f) {
                        // Example: 80 kg / 0.45359236 = 176.37 lb, which is 1764 tenths, so the
                        // pickers show 176 and 4.
                        float kg2lbWeight = value / 0.45359236f;
                        int tenths = Math.round(kg2lbWeight * 10.0f);
                        int weightInteger = tenths / 10;
                        int weightDecimal = tenths % 10;
                        mNumberPicker1.setValue(weightInteger);

                        mNumberPicker2.setValue(weightDecimal);
                    } else {
                        mNumberPicker1.setValue(154);
                        mNumberPicker2.setValue(0);
                    }
                }
                break;

            case PULSE:
                // The cast drops any fraction of the stored pulse value.
                mNumberPicker1.setValue((int) value);
                break;
            default:
                break;
        }
    }

    private float getPickerValue() {
        switch (mType) {
            case SIZE:
                // return result in cm
                String key = mContext.getResources().getString(R.string.settings_app_unit_length_key);
                int size_type = Integer.parseInt(this.getSharedPreferences().getString(key, "0"));
                if (size_type == 0) {//metrics
                    return mNumberPicker1.getValue();
                } else if (size_type == 1) {//imperial
                    // 5'9" returns 152.4 + 22.86 = 175.26 cm, so opening and confirming an
                    // imperial dialog can change the stored centimetres slightly.
                    return mNumberPicker1.getValue() * 30.48f + mNumberPicker2.getValue() * 2.54f;
                }
                break;

            case WEIGHT:
                //return result in kg
                key = mContext.getResources().getString(R.string.settings_app_unit_weight_key);
                int weight_type = Integer.parseInt(this.getSharedPreferences().getString(key, "0"));
                if (weight_type == 0) {     // kg
                    return (mNumberPicker1.getValue() + mNumberPicker2.getValue() / 10.0f);

                } else if (weight_type == 1) { // lb
                    // 176.4 lb × 0.45359236 = 80.01 kg, so the pound round trip also shifts the
                    // stored kilograms slightly.
                    return (mNumberPicker1.getValue() + mNumberPicker2.getValue() / 10.0f) * 0.45359236f;
                }
                break;

            case PULSE:
                return mNumberPicker1.getValue();

            default:
                // NONE, and unit settings other than 0 or 1, yield 0, which onDialogClosed then
                // stores.
                return 0;
        }

        return 0;
    }

}
