/*
 * A dialog preference for a slider that picks an index into a string array of numbers given by the
 * sliderValues attribute, with sliderType choosing how the picked entry is shown. The stored value
 * is the index in progress, written as an int with a float fallback, and read back with the same
 * fallback. formatValue turns an index into text with a unit that depends on the unit system from
 * the default shared preferences. loadUnitSystem runs in the constructor and again on each
 * formatValue call, so a unit change made elsewhere shows on the next format.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.mivatec.R;

public class SpXSliderPreference extends DialogPreference {
	
	public final Context context;
	public int progress;
	public int unitSystem; // 0 for metric , 1 for imperial
	public int sliderType; // 0 distance, 1 minutes, 2 seconds, 3 beep volume, 4 elevation threshold, default is 0 
	/**
	 * Set only when sliderValues names a string array; formatValue requires it to be set and
	 * non-empty, and each entry must parse as a double.
	 */
	public String[] values;
	
	public SpXSliderPreference(Context context) {
	    this(context, null);
	  }
	
	public SpXSliderPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 2130969102);
	}
	
	public SpXSliderPreference(Context context, AttributeSet attrs, int defStyle) {
	  	this(context, attrs, defStyle, defStyle);	
	  } 
	
	  public SpXSliderPreference(Context context, AttributeSet attrs, int defStyleAttr,
	      int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
	    // Set before the attribute loop so an absent or unrecognised sliderType keyword leaves
	    // distance.
	    sliderType = 0; // distance is default value
	    this.context = context;
	    // Must follow the context assignment above, because loadUnitSystem reads preferences
	    // through that field.
	    loadUnitSystem();
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderSelectAttributes);
	    final int n = a.getIndexCount();
	    // Only attributes actually present in the XML are visited, so a missing sliderValues
	    // leaves values null.
	    for (int i = 0; i < n; ++i) {
	        int attr = a.getIndex(i);
	        if (attr == R.styleable.SliderSelectAttributes_sliderValues) {
		        final int resId = a.getResourceId(attr, -1);
		        if (resId != -1) {
		        	values = context.getResources().getStringArray(resId);
		        }
	        }
	        if (attr == R.styleable.SliderSelectAttributes_sliderType) { 
	        	String typeKeyword = a.getString(attr);
		       	// Comparing from the literal side means a null keyword simply matches nothing.
		       	if ("time_min".equalsIgnoreCase(typeKeyword)) {
		       		sliderType = 1;
		       	}
		    	else if ("distance".equalsIgnoreCase(typeKeyword)) {
		       		sliderType = 0;
		       	} 	
		    	else if ("time_s".equalsIgnoreCase(typeKeyword)) {
		       		sliderType = 2;
		       	}	
		    	else if ("beep_volume".equalsIgnoreCase(typeKeyword)) {
		       		sliderType = 3;
		       	}
		    	else if ("elevation_threshold_m".equalsIgnoreCase(typeKeyword)) {
		       		sliderType = 4;
		       	}
	        }

	    }
        a.recycle();

	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
	    return a.getInt(index, 0);
	  }	
	

	  @Override   
	  public final void onSetInitialValue(Object defaultValue) {
		 
		 if(defaultValue == null) {
		 }
		 else {
			 // The cast relies on onGetDefaultValue's Integer. If persistInt throws, the same
			 // number is stored as a float; if that also throws, only the field holds it.
			 progress = (int) defaultValue;
			 try {
				 persistInt(progress);
			 }
			 catch (Exception e) {
				 try {
					 persistFloat((float) progress);
				 }
				 catch (Exception e1) {
				 }
			 }
		 }
	  }
 
	@Override
	public final int getDialogLayoutResource() {		
		return 2131558681;
	}
		
	 /**
	 * Formats the entry at the given index of the value array for display.
	 * 
	 * @param value index into the value array
	 * @return The formatted value
	 */
	public final String formatValue(int value) {
		loadUnitSystem(); // necessary to set the unitSystem after Unit-Modification
		double val;
		// Example: with six entries, both -1 and 9 become index 5.
		if (value < 0 || value >= values.length) {
		    // out-of-range indices fall back to the last entry
			value = values.length - 1;
		}
		val = Double.parseDouble(values[value]);
		if (sliderType == 0) { // distance
			// For types 0 to 3 a zero entry shows one fixed string instead of a number with a
			// unit.
			if (val == 0) {
				return context.getString(2131951758);
			}
		    if (unitSystem == 0) { 		// 0 for metric , 1 for imperial
			    // The double prints as is, so entry "5" shows as "5.0" followed by the metric unit
			    // string.
			    return val + " " + context.getResources().getString(2131953161);
		    }
		    else if (unitSystem == 1) {
			    return val + " " + context.getResources().getString(2131953165);
		    }
		}
		else if (sliderType == 1) {
			if (val == 0) {
				return context.getString(2131951758);
			}
			return val + " " + context.getResources().getString(2131953166);
		}
		else if (sliderType == 2) {
			if (val == 0) {
				return context.getString(2131951758);
			}
			// The fraction is dropped, so 30.0 shows as 30.
			return (int) val + " " + context.getResources().getString(2131953170);
		}
		else if (sliderType == 3) {
			if (val == 0) {
				return context.getString(2131951758);
			}
			// Entries are fractions of full volume: 0.75 gives 75, and the cast truncates any
			// remainder.
			int valPerc = (int) (val * 100);
			return valPerc + "%";
		}
		else if (sliderType == 4) {
			// This branch tests the index, not the entry: only index 5 gets the extra label in
			// parentheses.
			if (value == 5) {
				if (unitSystem == 0) { 		// 0 for metric , 1 for imperial
					return (int) val + " " + context.getResources().getString(2131953164) + " (" + context.getResources().getString(2131952783) + ")";
			    }
			    else if (unitSystem == 1) {
				    // Metres are converted to feet and truncated: 10 m gives 32.
				    return (int) (val*3.28084) + " " + context.getResources().getString(2131953155) + " (" + context.getResources().getString(2131952783) + ")";
			    }
			}
			else {
				if (unitSystem == 0) { 		// 0 for metric , 1 for imperial
					return (int) val + " " + context.getResources().getString(2131953164);
			    }
			    else if (unitSystem == 1) {
				    return (int) (val*3.28084) + " " + context.getResources().getString(2131953155);
			    }
			}
		}
	    // Reached when sliderType is outside 0 to 4.
	    return "";
	  }
	
	public final void loadUnitSystem() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string; a missing key yields "0" (metric), while a
        // non-numeric string makes parseInt throw.
        String unit_system = preferences.getString(context.getResources().getString(2131952815), "0");
        int unit = unit_system != null ? Integer.parseInt(unit_system) : 0;

        // Example: a stored "2" counts as imperial just like "1".
        if (unit == 0)
        	unitSystem = 0;
        else  // all other : imperial
            unitSystem = 1;
		
	}
	
	public final int loadProgress() {
		try {
			// If the key holds a float, the int read throws and the float is read and truncated,
			// matching the write fallback; if both reads fail, progress keeps its previous value.
			progress = getPersistedInt(0);
		}
		catch (Exception e) {
			try {
				progress = (int) getPersistedFloat(0.0f);
			}
			catch (Exception e1) {
			}
		} 
		return progress; 
	}

	// SliderPreferenceDialog stores the picked index through these and then refreshes the row.
	@Override
	public final boolean persistInt(int value) {
		return super.persistInt(value);
	}

	@Override
	public final boolean persistFloat(float value) {
		return super.persistFloat(value);
	}

	/** Hands the picked index to the change listener set by the screen. */
	public final void onValueChanged(int index) {
		callChangeListener(index);
	}

	/** Redraws the row so its summary provider shows the new value. */
	public final void updateSummary() {
		notifyChanged();
	}
}
