/*
 * Edits an int preference with the custom NumberPicker widget, bounded by min and max taken from
 * XML attributes (defaulting to 0 and 255) or changed later through setMin and setMax.
 * onBindDialogView loads the stored value, clamps it and pushes range and value to the picker. On
 * a positive close, onDialogClosed reads the picker, clamps again and commits. checkRange is the
 * single place where the bounds are enforced on mNumber.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivatec.R;
import com.mivatec.widget.NumberPicker;

public class NumericPreference extends DialogPreference {

    /**
     * These initial values are replaced by the attribute defaults in both constructors.
     */
    private int mNumberMax = 99;
    private int mNumberMin = 0;
    private int mDigits = 2;

    /**
     * Used when no int is stored under the key; the numDefault attribute falls back to 1.
     */
    private int mDefaultValue = 10;

    private int mNumber;

    private boolean mIsDown = false;

    private NumberPicker mNumberPicker;
    private EditText mEditText;
    private Button mButtonUp, mButtonDown;
    private Handler mHandler = new Handler();

    private class LengthFilter extends InputFilter.LengthFilter {
        public LengthFilter(int max) {
            super(max);
        }
    }

    /**
     * Filled on each bind with a LengthFilter capped at mDigits characters.
     */
    private LengthFilter[] mLengtFilter = new LengthFilter[1];

    public NumericPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.settings_numeric_preference);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.NumericPreferenceAttributes);

        mDigits = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numDigits, 2);
        // Attribute fallbacks differ from the field initialisers: default 1 and max 255 rather
        // than 10 and 99.
        mDefaultValue = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numDefault, 1);
        mNumberMin = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numMin, 0);
        mNumberMax = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numMax, 255);

        typedArray.recycle();
    }

    public NumericPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDialogLayoutResource(R.layout.settings_numeric_preference);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.NumericPreferenceAttributes);

        mDigits = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numDigits, 2);
        mDefaultValue = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numDefault, 1);
        mNumberMin = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numMin, 0);
        mNumberMax = typedArray.getInt(R.styleable.NumericPreferenceAttributes_numMax, 255);

        typedArray.recycle();
    }

    /**
     * Set the min value of number picker to use this for changeable values.
     */
    public void setMin(int min) {
        mNumberMin = min;
        // Clamps first so the picker receives an in-range current value; the picker is updated
        // only once a dialog has been bound.
        checkRange();
        if (mNumberPicker != null) {
            mNumberPicker.setRange(mNumberMin, mNumberMax);
            mNumberPicker.setCurrent(mNumber);
        }
    }

    /**
     * Set the max value of number picker to use this for changeable values.
     */
    public void setMax(int max) {
        mNumberMax = max;
        checkRange();
        if (mNumberPicker != null) {
            mNumberPicker.setRange(mNumberMin, mNumberMax);
            mNumberPicker.setCurrent(mNumber);
        }
    }

    public int getNumber() {
        // Reads the committed value, not the working mNumber.
        return getSharedPreferences().getInt(getKey(), mDefaultValue);
    }

    /**
     * This method is to check if the current value is within the min/max range.
     * If not it will be force set to min/max
     * current 값이 min/max 범위 내에 있는지 확인하기 위함. 그렇지 않은 경우 min/max 로 설정.
     */
    private void checkRange() {
        // Max is checked before min, so when min exceeds max the result is min, e.g. min 10, max
        // 5, value 7 gives 5 and then 10.
        if (mNumber > mNumberMax) {
            mNumber = mNumberMax;
        }

        if (mNumber < mNumberMin) {
            mNumber = mNumberMin;
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        // Reloaded on each open, so earlier setMin/setMax clamping of mNumber is replaced by the
        // stored value.
        mNumber = this.getSharedPreferences().getInt(getKey(), mDefaultValue);

        mNumberPicker = (NumberPicker) view.findViewById(R.id.numberpicker);

        mLengtFilter[0] = new LengthFilter(mDigits);

        // A stored value outside a narrowed range is shown at the limit, e.g. stored 300 with max
        // 255 shows 255.
        checkRange();

        mNumberPicker.setRange(mNumberMin, mNumberMax);
        mNumberPicker.setCurrent(mNumber);

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling leaves the stored value unchanged.
        if (!positiveResult) {
            return;
        }

        SharedPreferences.Editor editor = getEditor();
        mNumber = mNumberPicker.getCurrent();
        // Clamping again keeps the committed value within min and max, whatever the picker
        // returns.
        checkRange();

        editor.putInt(getKey(), mNumber);
        editor.commit();

        super.onDialogClosed(positiveResult);
    }

}
