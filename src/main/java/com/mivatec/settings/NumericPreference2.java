/*
 * Edits one float setting in a dialog with a whole-number wheel and an optional second wheel, for
 * one of three kinds chosen by the XML unit attribute: body size, body weight or pulse. The
 * constructors read the attributes. onBindDialogView reads the stored float, sets wheel ranges and
 * labels from a separately stored unit choice, then splits the float into wheel positions.
 * onDialogClosed joins the positions back into a float and writes it under the preference key, so
 * size and weight are kept in metric units whatever is shown. The unit choice is read again on
 * close, not carried over from bind.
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

/**
 *  Numeric Input Dialog Preference
 *
 */
public class NumericPreference2 extends DialogPreference {

	/**
	 * Fallback when nothing is stored; readAttributes replaces it with the XML value, or with -1.0
	 * when the attribute is absent.
	 */
	public float defaultValue = 10.1f;
	
	/**
	 * Value being edited, in stored units; onBindDialogView reloads it from storage on every bind.
	 */
	public float value;
	/**
	 * These bounds feed clampValue and the pulse wheel only, since the size and weight wheels use
	 * fixed ranges; 0 to 255 holds unless setMinValue or setMaxValue is called.
	 */
	public float maxValue = 255;
	public float minValue = 0;
	
	/** Unit type of the preference */
	public int unitType = 0;
	
	/**
	 * Assigned by onBindDialogView, so it is null before the first bind; setMinValue and
	 * setMaxValue check for that.
	 */
	public NumberPicker primaryPicker;
	public NumberPicker secondaryPicker;
	public TextView primaryLabel;
	public TextView secondaryLabel;
	
	public Context context;

    /**
     *  Create new instance of numeric preference
     */
	public NumericPreference2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		readAttributes(context, attrs);
	}
	
	public NumericPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

    /**
     * Checks if value is above max or below min
     */
	public final void clampValue()
	{
		float min = minValue;
		float max = maxValue;
		
		// The upper check runs first, so if minValue exceeds maxValue the value ends at minValue.
		if (value > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
	}

    /**
     * Read XML attributes
     */
	public final void readAttributes( Context context, AttributeSet attrs )
	{
		this.context = context;
		
		setDialogLayoutResource(2131558680);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumericPreference2Attributes );
		// For size and weight, a missing attribute gives -1.0, which binding treats like any
		// non-positive value and replaces with a per-unit starting position.
		defaultValue = a.getFloat(R.styleable.NumericPreference2Attributes_num2Default, -1.0f );
		
		// read unit
		String unit = a.getString( R.styleable.NumericPreference2Attributes_num2Unit );
		// Unit names match case-insensitively; an unknown or missing unit leaves unitType 0, for
		// which binding sets up nothing and a positive close stores 0.0.
		if (unit != null && unit.equalsIgnoreCase("size")) {
			unitType = 1;
		} else if (unit != null && unit.equalsIgnoreCase("weight")) {
			unitType = 2;
		} else if (unit != null && unit.equalsIgnoreCase("pulse")) {
			unitType = 3;
		}
		
		a.recycle();
	}

    /**
     * Set maximum allowed value for picker
     */
    public final void setMaxValue(float value)
    {
        maxValue = value;
        clampValue();

        // Before the first bind only the fields change; the pulse wheel picks up the bounds on its
        // next bind.
        if (primaryPicker == null)
            return;

        // The range is set before the value, and floats are truncated to int, e.g. a bound of
        // 199.9 becomes 199.
        primaryPicker.setMinValue((int) minValue);
        primaryPicker.setMaxValue((int) maxValue);
        primaryPicker.setValue((int) this.value);
    }

    /**
     * Set minimum allowed value for picker
     */
    public final void setMinValue(float value)
    {
        minValue = value;
        clampValue();

        if (primaryPicker == null)
            return;

        primaryPicker.setMinValue((int) minValue);
        primaryPicker.setMaxValue((int) maxValue);
        primaryPicker.setValue((int) this.value);
    }

	/**
	 * Load value from preference storage
	 */
	public final float readStoredValue()
	{
		// read value from shared preferences
		SharedPreferences sp = getSharedPreferences();
		// Falls back to defaultValue when the key has no entry.
		return sp.getFloat(getKey(), defaultValue);
	}
	
	/**
	 * Set up pickers and labels from the stored value
	 */
	@Override
	public final void onBindDialogView(View view) {
		SharedPreferences sp = getSharedPreferences();
				
		primaryPicker = (NumberPicker)view.findViewById(R.id.wholePicker);
		secondaryPicker = (NumberPicker)view.findViewById(R.id.fractionPicker);
		
		primaryLabel = (TextView)view.findViewById(R.id.separatorLabel);
		secondaryLabel = (TextView)view.findViewById(R.id.unitLabel);
		
		// read value from shared preferences
		value = sp.getFloat(getKey(), defaultValue);
		
		// First pass: wheel ranges, visibility and labels for the kind and the chosen display
		// unit.
		switch (unitType)
		{
		case 1:
			
			// body size
			String unitpref_length_key = context.getResources().getString(2131952815);
            // The unit choice is stored as a numeric string, "0" when absent; a non-numeric string
            // makes parseInt throw.
            int pref_length_unit = Integer.parseInt(getSharedPreferences().getString(unitpref_length_key, "0"));
            switch (pref_length_unit) {
                case 0:
                    primaryLabel.setText(context.getResources().getString(2131953152));
                    // Whole centimetres use one wheel, 90 to 250.
                    secondaryPicker.setVisibility(View.GONE);
                    secondaryLabel.setVisibility(View.GONE);

                    primaryPicker.setMinValue(90);
                    primaryPicker.setMaxValue(250);

                    break;
                case 1:
                    primaryLabel.setText("'");
                    secondaryLabel.setText("\"");
                    secondaryPicker.setVisibility(View.VISIBLE);
                    secondaryLabel.setVisibility(View.VISIBLE);

                    // Feet 3 to 7 go on the first wheel and inches 0 to 11 on the second.
                    primaryPicker.setMinValue(3);
                    primaryPicker.setMaxValue(7);

                    secondaryPicker.setMinValue(0);
                    secondaryPicker.setMaxValue(11);

                    break;
                default:
                    break;
            }
			
			break;
		case 2:
			
			// body weight
			String unitpref_weight_key = context.getResources().getString(2131952817);
            int pref_weight_unit = Integer.parseInt(getSharedPreferences().getString(unitpref_weight_key, "0"));
            switch (pref_weight_unit) {
                case 0:
                    primaryLabel.setText(".");
                    secondaryLabel.setText(context.getResources().getString(2131953160));
                    secondaryPicker.setVisibility(View.VISIBLE);
                    secondaryLabel.setVisibility(View.VISIBLE);

                    // Kilograms 30 to 250, plus one decimal digit 0 to 9 on the second wheel.
                    primaryPicker.setMinValue(30);
                    primaryPicker.setMaxValue(250);

                    secondaryPicker.setMinValue(0);
                    secondaryPicker.setMaxValue(9);
                    break;
                case 1:

                    primaryLabel.setText(".");
                    secondaryLabel.setText(context.getResources().getString(2131953163));
                    secondaryPicker.setVisibility(View.VISIBLE);
                    secondaryLabel.setVisibility(View.VISIBLE);

                    // Pounds 66 to 550, plus one decimal digit.
                    primaryPicker.setMinValue(66);
                    primaryPicker.setMaxValue(550);

                    secondaryPicker.setMinValue(0);
                    secondaryPicker.setMaxValue(9);

                    break;
                default:
                    break;
            }

			break;
		case 3:
			
			// Pulse is the only kind bounded by minValue and maxValue, so the loaded value is
			// clamped into them before the wheel range is set.
			clampValue();
			
			primaryLabel.setText(context.getResources().getString(2131952512));
			secondaryPicker.setVisibility(View.GONE);
			secondaryLabel.setVisibility(View.GONE);
			
			primaryPicker.setMinValue((int)minValue);
			primaryPicker.setMaxValue((int)maxValue);
			
			break;
		default:
			break;
		}
		
		// current stored value
		float val = value;
		
		// convert stored value into picker positions
		switch (unitType)
		{
		case 1:

            // body size
            int pref_length_unit = Integer.parseInt(getSharedPreferences().getString(context.getResources().getString(2131952815), "0"));

            switch (pref_length_unit)
            {
                case 0:

                    // The cast truncates, e.g. a stored 175.26 shows as 175; a stored value of 0
                    // or below shows 170.
                    if (val > 0) primaryPicker.setValue((int)val); // no conversion needed
                    else primaryPicker.setValue(170);

                    break;
                case 1:

                    if (val > 0) {
                        // Example: 175 gives 5 feet (175 / 30.48 = 5.74) with 22.6 left, which is
                        // 8.9 inches, rounded to 9, so 5'9".
                        int feet = (int)(val/30.48f);
                        float inchF = val - feet*30.48f;
                        int inch = Math.round(inchF / 2.54f);
                        // Rounding can reach 12 inches: 182.5 gives 5 feet and 11.85 inches,
                        // rounded to 12, then carried to 6'0".
                        if (inch >= 12) { feet++; inch -= 12; }
                        primaryPicker.setValue(feet);
                        secondaryPicker.setValue(inch);
                    }
                    else {
                        primaryPicker.setValue(5);
                        secondaryPicker.setValue(7);
                    }

                    break;
                default:
                    break;
            }

			break;
		case 2:

            // body weight
            int pref_weight_unit = Integer.parseInt(getSharedPreferences().getString(context.getResources().getString(2131952817), "0"));
            switch (pref_weight_unit)
            {
                case 0:
                     // KG

                    if (val > 0) {
                        // Splits into the whole part and one rounded tenth, e.g. 72.46 gives 72
                        // and 5.
                        int intVal = (int)val;
                        float decimalF = (val - intVal) * 10.0f;
                        int decimalI = Math.round(decimalF);
                        // A tenth that rounds to 10 carries into the whole part, e.g. 72.96 gives
                        // 73 and 0.
                        if (decimalI >= 10) { intVal++; decimalI -= 10; }

                        primaryPicker.setValue(intVal);
                        secondaryPicker.setValue(decimalI);
                    }
                    else {
                        primaryPicker.setValue(70);
                        secondaryPicker.setValue(0);
                    }

                    break;
                case 1:
                    // Lbs

                    if (val > 0) {
                        // Stored kilograms are shown as pounds, e.g. 70 becomes 154.32, shown as
                        // 154 and 3.
                        val /= 0.45359236f; // pounds

                        int intVal = (int)val;
                        float decimalF = (val - intVal) * 10.0f;
                        int decimalI = Math.round(decimalF);
                        if (decimalI >= 10) { intVal++; decimalI -= 10; }

                        primaryPicker.setValue(intVal);
                        secondaryPicker.setValue(decimalI);
                    }
                    else {
                        // 154 pounds is about 70 kilograms, matching the kilogram default.
                        primaryPicker.setValue(154);
                        secondaryPicker.setValue(0);
                    }

                    break;
                default:
                    break;
            }



			break;
		// The pulse value is truncated to int; its wheel range was already set from the clamped
		// value in the first pass.
		case 3:

            // pulse, no conversion needed for this setting
            primaryPicker.setValue((int)val);

			break;
		default:
			break;
		}
	
		
		// Set after the values so that scrolling stops at the range ends instead of wrapping.
		primaryPicker.setWrapSelectorWheel(false);
		secondaryPicker.setWrapSelectorWheel(false);
		
		super.onBindDialogView(view);
	}

    /**
     *  Called after the dialog accepted / cancelled by the user
     */
	@Override
	public final void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) return;
		
		SharedPreferences.Editor editor = getEditor();
		// Stays 0.0 when the unit kind or unit choice matches no case, and that 0.0 is then
		// stored.
		float dialogValue = 0.0f;
		
		// convert picker positions into the stored value
		switch (unitType)
		{
		case 1:
			
			// body size
			String unitpref_length_key = context.getResources().getString(2131952815);
            int pref_length_unit = Integer.parseInt(getSharedPreferences().getString(unitpref_length_key, "0"));
            switch (pref_length_unit)
            {
                case 0: // CM
                    dialogValue = (float)primaryPicker.getValue();
                    break;
                case 1: // feet and inch
                    // Feet and inches go back to the stored unit, e.g. 5'9" gives 152.4 + 22.86 =
                    // 175.26.
                    dialogValue += primaryPicker.getValue() * 30.48f;
                    dialogValue += secondaryPicker.getValue() * 2.54f;
                    break;
            }
			
			break;
		case 2:
			
			// body weight
			String unitpref_weight_key = context.getResources().getString(2131952817);
            int pref_weight_unit = Integer.parseInt(getSharedPreferences().getString(unitpref_weight_key, "0"));

            switch (pref_weight_unit)
            {
                case 0: // kg

                    // Whole kilograms plus tenths, e.g. 72 and 5 give 72.5.
                    dialogValue = primaryPicker.getValue(); // get int
                    dialogValue += secondaryPicker.getValue()/10.0f; // convert to float

                    break;

                case 1: // lbs

                    dialogValue = primaryPicker.getValue(); // get int
                    dialogValue += secondaryPicker.getValue()/10.0f; // convert to float

                    // Converts back to kilograms, e.g. 154.3 gives about 69.99, so a round trip
                    // from 70 shifts slightly.
                    dialogValue *= 0.45359236f;

                    break;
                default:
                    break;
            }
            break;
		case 3:
			// simple conversion here
			dialogValue = primaryPicker.getValue();
			break;
		default:
			break;
		}
		
		value = dialogValue;

		// persist the value
		editor.putFloat(getKey(), value);
		// commit writes synchronously, before the base class is told that the dialog closed.
		editor.commit();
		
		super.onDialogClosed(positiveResult);
	}

}
