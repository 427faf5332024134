package com.mivatec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivatec.R;

/**
 * The slider picks an index into the values string array. The index is persisted, not the value.
 */
public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /** Values displayed on preference dialog panel */
	public String[] values;

    /** Units system: 0 = metric, 1 = imperial */
	public int unitSystem = 0;

    /** Display type: 0 = distance, 1 = min, 2 = s, 3 = %  */
	public int displayType = 0;

    /** Selected values index */
	public int selectedIndex;
	
	public SeekBar seekBar;
	public TextView valueLabel;
	
	public Context context;

    /**
     *  Create new instance of value slider preference
     */
	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

    /**
     *  Create new instance of value slider preference
     */
	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

    /**
     * Read value at current slider index and format string correctly based
     * on display type and unit system;
     */
	public final String formatValue()
	{
		// An index out of range returns null. Each value must parse as a double, and a value of 0
		// shows a dedicated string instead of a number.
		if (selectedIndex >= 0 && selectedIndex < values.length) {
			double val = Double.parseDouble(values[this.selectedIndex]);
			
			if (val == 0) {
				return context.getString(2131951758); 
			}
			
			if (displayType == 0) {
				// distance
				if (unitSystem == 0) {
					return (val + " " + context.getResources().getString(2131953161));
				} else if (unitSystem == 1) {
					return (val + " " + context.getResources().getString(2131953165));
				}
			} else if (displayType == 1) {
				// time (minutes)
				return (val + " " + context.getResources().getString(2131953166));
			} else if (displayType == 2) {
				// time (seconds)
				return ((int)val + " " + context.getResources().getString(2131953170));
			} else if (displayType == 3) {
				// beep volume
				int b = (int)(val * 100.0);
				// Volume values are fractions, so 0.25 is shown as 25%.
				return b + "%";
			}
		}
		
		return null;
	}

    /**
     * Read XML attributes
     */
	public final void readAttributes(Context context, AttributeSet attrs)
	{
		this.context = context;
		setDialogLayoutResource(2131558681);

		// read dialog values from XML
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderSelectAttributes);

		int numAttrs = a.getIndexCount();
		for (int i = 0; i < numAttrs; i++) {
			int attr = a.getIndex(i);
			
			// Attribute indices follow the styleable order: 1 is the values array and 0 is the
			// display type. An unknown display string keeps the previous type.
			if (attr == R.styleable.SliderSelectAttributes_sliderValues) {
				int valuesId = a.getResourceId(attr, -1);
				if (valuesId != -1) {
					values = context.getResources().getStringArray(valuesId);
				}
			} else if (attr == R.styleable.SliderSelectAttributes_sliderType) {
				String display = a.getString(attr);
				if (display.equalsIgnoreCase("time_min")) {
					displayType = 1;
				} else if (display.equalsIgnoreCase("distance")) {
					displayType = 0;
				} else if (display.equalsIgnoreCase("time_s")) {
					displayType = 2;
				} else if (display.equalsIgnoreCase("beep_volume")) {
					displayType = 3;
				}
			}
		}
		
		a.recycle();
		
		// read selected unit
		String pref_unit_key = this.context.getResources().getString(2131952815);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// metric
		int unit = Integer.parseInt(sp.getString(pref_unit_key , "0"));
		
		// Any unit code other than 0 counts as imperial. It is read only at construction, so a
		// later unit change shows only after the preference is created again.
		if (unit == 0) {
			// metric (default)
			unitSystem  = 0;
		} else {
			// imperial
			unitSystem = 1;
		}
	}

    /**
     * Update the dialog view UI
     */
	@Override
	public final void onBindDialogView(View view) {

		seekBar = (SeekBar)view.findViewById(R.id.slider_bar);
		// Slider positions 0..length-1 map one-to-one onto values.
		seekBar.setMax(values.length-1);
		seekBar.setProgress(selectedIndex);
		valueLabel = (TextView)view.findViewById(R.id.slider_value);
		
		// assign initial value label
		updateLabel(selectedIndex);
		
		// The listener is attached after setProgress, so the initial position does not pass
		// through onProgressChanged.
		seekBar.setOnSeekBarChangeListener(this);
		
		super.onBindDialogView(view);
	}

    /**
     * Called after the dialog is closed by the user
     */
	@Override
	public final void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			// Cancel drops the slider's pick and goes back to the stored index.
			selectedIndex = getPersistedInt(selectedIndex);
			return;
		}
		
		SharedPreferences.Editor editor = getEditor();
		
		// The index is stored, so reordering the values array changes what a saved setting means.
		editor.putInt(getKey(), selectedIndex);
		editor.commit();

		super.onDialogClosed(positiveResult);
	}

	/**
	 * Handle slider progress change
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A progress value out of range keeps the previous index.
		if (progress >= 0 && progress < values.length) {
			selectedIndex = progress;
			updateLabel(progress);
		} else {
			valueLabel.setText("Index Error: " + progress);
		}
	}

    /**
     * Convert raw slider value to display string and assign to label
     */
	public final void updateLabel(int progress)
	{
		if (progress >= 0 && progress < values.length)
		{
			// Reads selectedIndex rather than progress. Every caller sets selectedIndex to
			// progress first, so the two match.
			double val = Double.parseDouble(this.values[selectedIndex]);
			
			if (val == 0) {
				valueLabel.setText(context.getString(2131951758));
			} else {
				if (displayType == 0) {
					
					// distance
					if (unitSystem == 0) {
						valueLabel.setText(val + " " + context.getResources().getString(2131953161));
					} else if (unitSystem == 1) {
						valueLabel.setText(val + " " + context.getResources().getString(2131953165));
					}
					
				} else if (displayType == 1) {
					
					// minutes
					valueLabel.setText(val + " " + context.getResources().getString(2131953166));
					
				} else if (displayType == 2) {
					
					// seconds as int
					valueLabel.setText((int)val + " " + context.getResources().getString(2131953170));
					
				} else if (displayType == 3) {
					int v = (int)(100.0 * val);
					valueLabel.setText(v + "%");
				}
			}
			
		} else {
			
			// An index out of range shows the label of the last value.
			double val = Double.parseDouble(this.values[values.length-1]);
			
			if (val == 0) {
				valueLabel.setText(context.getString(2131951758));
			} else {
				if (displayType == 0) {
					
					// distance
					if (unitSystem == 0) {
						valueLabel.setText(val + " " + context.getResources().getString(2131953161));
					} else if (unitSystem == 1) {
						valueLabel.setText(val + " " + context.getResources().getString(2131953165));
					}
					
				} else if (displayType == 1) {
					
					// minutes
					valueLabel.setText(val + " " + context.getResources().getString(2131953166));
					
				} else if (displayType == 2) {
					
					// seconds as int
					valueLabel.setText((int)val + " " + context.getResources().getString(2131953170));
					
				} else if (displayType == 3) {
					int v = (int)(100.0 * val);
					valueLabel.setText(v + "%");
				}
			}
			
		}
	}

    /**
     * Required function, unused for now
     */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	
	/**
	 * Required function, unused for now
	 */
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Use default value
	 */
	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 0);
	}

	/**
	 * Set the initial value of the slider
	 */
	@Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			try {
				// If the key holds a value of another type, getPersistedInt throws, and index 0 is
				// used instead.
				selectedIndex = this.getPersistedInt(0);
			} catch (Exception ex) {
				ex.printStackTrace();
				selectedIndex = 0;
			}
		} else {
			// On first use the XML default is stored. onGetDefaultValue makes it an Integer, 0
			// when absent.
			selectedIndex = (Integer) defaultValue;
			persistInt(selectedIndex);
		}
	}
}
