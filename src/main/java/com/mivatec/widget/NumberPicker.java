package com.mivatec.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker with the range/current-value calls of the settings dialogs and the
 * training editor's interval rows.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /** Value changes of this picker, reported with its own type. */
    public interface OnValueChangeListener extends android.widget.NumberPicker.OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the allowed values, min to max inclusive. */
    public void setRange(int min, int max) {
        setMinValue(min);
        setMaxValue(max);
    }

    public void setCurrent(int value) {
        setValue(value);
    }

    public int getCurrent() {
        return getValue();
    }
}
