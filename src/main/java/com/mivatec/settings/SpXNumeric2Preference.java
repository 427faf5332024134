/*
 * A dialog preference for one float whose unit kind comes from the num2Unit XML attribute and is
 * kept in type. A default supplied at setup is persisted as a float, loadValue reads the stored
 * float back into value, and the dialog stores, reports and redraws through persistFloat,
 * onValueChanged and updateSummary.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.mivatec.R;

public class SpXNumeric2Preference extends DialogPreference {
	
	public float value;
	
	/**
	 * 0 when num2Unit is absent or matches none of the three keywords; otherwise 1 for size, 2 for
	 * weight, 3 for pulse.
	 */
	public int type = 0;
	public float maxValue = 255;
	public float minValue = 0;
	
	public SpXNumeric2Preference(Context context) {
	    this(context, null);
	  }
	
	public SpXNumeric2Preference(Context context, AttributeSet attrs) {
		this(context, attrs, 2130969102);
	}
	
	
	public SpXNumeric2Preference(Context context, AttributeSet attrs, int defStyle) {
	  	this(context, attrs, defStyle, defStyle);	
	} 
	
	  public SpXNumeric2Preference(Context context, AttributeSet attrs, int defStyleAttr,
	      int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
	    
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumericPreference2Attributes);
	    
        String typeKeyword = a.getString(R.styleable.NumericPreference2Attributes_num2Unit);
       	// Matching ignores case, so "Weight" also gives 2; the keywords are distinct, so at most
       	// one check can set type.
       	if (typeKeyword != null && typeKeyword.equalsIgnoreCase("size")) {
       		type = 1;
       	}
    	if (typeKeyword != null && typeKeyword.equalsIgnoreCase("weight")) {
           	type = 2;
       	}
    	if (typeKeyword != null && typeKeyword.equalsIgnoreCase("pulse")) {
           	type = 3;
       	}

	    // Recycled only after the keyword has been read, since the TypedArray must not be used
	    // afterwards.
	    a.recycle();

	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
	    return a.getFloat(index, 0.f);
	  }	
	

	  @Override   
	  public final void onSetInitialValue(Object defaultValue) {
		 
		 if(defaultValue == null) {
		 }
		 else {
			 // The cast relies on the default being a Float, as onGetDefaultValue returns; a null
			 // default stores nothing.
			 value = (float) defaultValue;
			 persistFloat(value);
		 }
	  }
 
	@Override
	public final int getDialogLayoutResource() {		
		return 2131558680;
	}
		
	public final float loadValue() {
		// Returns -1 when no float is stored, and the field takes that value too.
		value = getPersistedFloat(-1.0f);
		return value; 
	}

	// NumericPreferenceDialog stores the picked value through these and then refreshes the row.
	@Override
	public final boolean persistFloat(float value) {
		return super.persistFloat(value);
	}

	/** Hands the picked value to the change listener set by the screen. */
	public final void onValueChanged(float newValue) {
		callChangeListener(newValue);
	}

	/** Redraws the row so its summary provider shows the new value. */
	public final void updateSummary() {
		notifyChanged();
	}
}
