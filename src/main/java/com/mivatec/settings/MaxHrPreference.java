/*
 * Lets the user pick a maximum heart rate on a number wheel limited to 120 to 255. The
 * constructors keep the context and set the dialog layout. onBindDialogView looks up the wheel and
 * help button in that layout, clamps the held maxHr into range and shows it. onDialogClosed reads
 * the wheel back into maxHr on accept, so it relies on picker having been set by an earlier bind.
 */
package com.mivatec.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.mivatec.R;

public class MaxHrPreference extends DialogPreference implements View.OnClickListener {
	
	/**
	 * These bounds set the wheel range and also clamp maxHr.
	 */
	public final int upperLimit = 255;
	public final int lowerLimit = 120;
	
	public NumberPicker picker;

	public int maxHr = 130;
	
	public Context context;

    public MaxHrPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setDialogLayoutResource(2131558678);
        throw null;
    }

    public MaxHrPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(2131558678);
        throw null;
    }

    @Override
    public final void onBindDialogView(View view) {
        picker = (NumberPicker) view.findViewById(R.id.numericPickerMain);
        picker.setMinValue(lowerLimit);
        picker.setMaxValue(upperLimit);

        // maxHr itself is changed here, not just what is shown: a held 300 becomes 255 and a held
        // 100 becomes 120 before setValue.
        if (maxHr > upperLimit) maxHr = upperLimit;
        if (maxHr < lowerLimit) maxHr = lowerLimit;
        picker.setValue(maxHr);

        // Without this, scrolling past 255 would wrap round to 120.
        picker.setWrapSelectorWheel(false);

        Button button = (Button) view
                .findViewById(com.mivatec.R.id.maxhrHelpButton);
        button.setOnClickListener(this);

        super.onBindDialogView(view);
    }

    @Override
    public final void onClick(View v) {

        switch (v.getId()) {

            case R.id.maxhrHelpButton:
                throw null;

            default:
                break;
        }

    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Cancel leaves maxHr unchanged.
            maxHr = picker.getValue();
            throw null;
        }
    }
}
